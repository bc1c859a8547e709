package net.alvorix.academyapp.data

/** Answer of sign-in and sign-up: a session token with its expiry (epoch seconds), or pending. */
data class AuthSession(val token: String?, val expiresAt: Long, val pendingConfirmation: Boolean)
