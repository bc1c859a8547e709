package net.alvorix.academyapp.data

/** Best graded result. */
data class QuizBest(val pct: Int, val passed: Boolean)
