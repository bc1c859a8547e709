/*
 * Immutable result of a scoring attempt, holding counts, pass state, flags and lists of per-item
 * review, domain breakdown and missed notes.
 */
package net.alvorix.academyapp.data

/**
 * Only scored is required; every other field defaults to false, zero, null or an empty list.
 */
data class ScoreResult(
    val scored: Boolean, val late: Boolean = false, val message: String? = null,
    val score: Int = 0, val total: Int = 0, val pct: Int = 0, val passed: Boolean = false,
    val passPct: Int = 0, val flags: List<String> = emptyList(), val mode: String? = null,
    val kind: String? = null, val invalidated: Boolean = false, val autoNote: String? = null,
    val token: String? = null, val review: List<ReviewItem> = emptyList(),
    val breakdown: List<DomainBreakdown> = emptyList(), val missed: List<MissedNote> = emptyList(),
)
