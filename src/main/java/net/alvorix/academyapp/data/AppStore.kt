/*
 * Declares storage for a session token with its expiry, a device id and a PIN, plus clearing
 * operations.
 */
package net.alvorix.academyapp.data

interface AppStore {
    fun saveSession(token: String, expiresAtEpochSec: Long)
    fun sessionToken(): String?
    fun sessionExpiresAt(): Long
    fun clearSession()

    fun deviceId(): String

    fun hasPin(): Boolean
    fun setPin(pin: String)
    fun checkPin(pin: String): Boolean
    fun clearPin()
    fun clearAll()
}
