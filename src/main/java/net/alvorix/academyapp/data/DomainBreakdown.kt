/*
 * Holds one domain's score as correct out of total, plus pct.
 */
package net.alvorix.academyapp.data

data class DomainBreakdown(
    val domain: String,
    val label: String,
    val correct: Int,
    val total: Int,
    val pct: Int,
)
