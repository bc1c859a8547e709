/*
 * Pairs an attempt count with a cooldown measured in seconds.
 */
package net.alvorix.academyapp.data

data class ExamStatus(val attempts: Int, val cooldownSeconds: Int)
