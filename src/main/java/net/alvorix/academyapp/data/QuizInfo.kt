package net.alvorix.academyapp.data

/** Quiz geometry: papers draw [draw] questions from a [pool]-question bank
 *  and pass at [passPct]%. */
data class QuizInfo(val draw: Int, val passPct: Int, val pool: Int)
