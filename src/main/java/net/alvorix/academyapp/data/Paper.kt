/*
 * Bundles one paper attempt: its question list, attempt number, total, time limit in seconds and
 * expiry time.
 */
package net.alvorix.academyapp.data

data class Paper(
    val paper: String,
    val code: String,
    val kind: String,
    val track: String,
    val course: String?,
    val mode: String?,
    val attemptNo: Int,
    val total: Int,
    val limitSeconds: Int,
    val expiresAt: Long,
    val questions: List<CheckQ>,
)
