package net.alvorix.academyapp.data

/** Account-settings snapshot: display/certificate names plus the social and
 *  notification toggles. */
data class AccountSettings(
    val displayName: String,
    val certName: String,
    val registry: Boolean,
    val leaderboard: Boolean,
    val notifyCertAnniversary: Boolean,
)
