/*
 * Pairs a title with the list of lesson references it contains.
 */
package net.alvorix.academyapp.data

data class Module(val title: String, val lessons: List<LessonRef>)
