package net.alvorix.academyapp.data

/** The user's names, e-mail and consent toggles. */
data class UserInfo(
    val displayName: String,
    val certName: String,
    val email: String,
    val promo: Boolean,
    val registry: Boolean,
    val leaderboard: Boolean,
    val notifyCertAnniversary: Boolean,
)
