/*
 * Sealed set of detail targets: a track's road, one lesson, or an exam.
 */
package net.alvorix.academyapp.ui

sealed interface Detail {
    data class Road(val trackSlug: String) : Detail

    data class Lesson(val track: String, val course: String, val lesson: String) : Detail

    data class Exam(val track: String, val kind: String, val course: String?, val mode: String?) : Detail
}
