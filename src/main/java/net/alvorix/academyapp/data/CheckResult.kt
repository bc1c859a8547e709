/*
 * Holds the correct flag and an explain string that may be null.
 */
package net.alvorix.academyapp.data

data class CheckResult(val correct: Boolean, val explain: String?)
