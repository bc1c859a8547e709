package net.alvorix.academyapp.data

/** One recorded answer's review payload; [explain] may be absent. */
data class ReviewItem(val correct: Boolean, val answer: Int, val explain: String?)
