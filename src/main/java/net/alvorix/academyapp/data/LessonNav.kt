/*
 * Names a lesson by course and lesson strings, compared by value.
 */
package net.alvorix.academyapp.data

data class LessonNav(val course: String, val lesson: String)
