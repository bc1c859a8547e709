/*
 * Immutable snapshot of current and longest streaks plus weekly lesson progress against a goal.
 */
package net.alvorix.academyapp.data

data class Streaks(val current: Int, val longest: Int, val lessonsThisWeek: Int, val weeklyGoal: Int)
