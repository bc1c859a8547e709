/*
 * A lesson entry whose done flag may be null, unlike LessonPayload's.
 */
package net.alvorix.academyapp.data

data class LessonRef(
    val slug: String, val id: String, val title: String, val minutes: Int, val done: Boolean?,
)
