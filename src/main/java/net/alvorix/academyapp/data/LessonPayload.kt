/*
 * Holds one lesson's content blocks, check and practice questions, and nullable links to the
 * lessons before and after it.
 */
package net.alvorix.academyapp.data

data class LessonPayload(
    val id: String, val track: String, val lang: String,
    val courseSlug: String, val courseTitle: String, val moduleTitle: String?,
    val title: String, val intro: String, val minutes: Int,
    val blocks: List<Block>, val check: CheckQ, val practice: List<CheckQ>,
    val prev: LessonNav?, val next: LessonNav?, val done: Boolean,
)
