package net.alvorix.academyapp.data

/**
 * Value type: equality and copy() cover every field, including modules and state.
 */
data class Course(
    val slug: String,
    val title: String,
    val tagline: String,
    val summary: String,
    /** Alignment label for the course. */
    val certLabel: String,
    val difficulty: String,
    val estMinutes: Int,
    val elective: Boolean,
    val lessonCount: Int,
    val quiz: QuizInfo?,
    /** Local UI state, or null. */
    val state: String?,
    val modules: List<Module>,
)
