/*
 * Keeps the desktop app's secrets and preferences in one string key-value backend, which the
 * constructor chooses from the operating system. Windows gets an encrypted file backend in the
 * config directory with its flag set to true. Other systems use the secret-service backend when it
 * reports itself available, and otherwise an encrypted file backend with the flag set to false.
 * Preferences (prefixed "pref:"), the session token and expiry, the device id and the PIN salt and
 * hash are all read and written as strings through that one backend.
 */
package net.alvorix.academyapp.data

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** Desktop [AppStore] — identity secrets in the best backend this platform offers. */
class DesktopStore : AppStore {

    private val backend: KVBackend

    /**
     * The Windows check runs first, so Windows never consults the secret-service backend. Each new
     * instance overwrites the shared osKeyStorageActive flag.
     */
    init {
        val os = System.getProperty("os.name").lowercase()
        backend = when {
            os.contains("win") -> {
                osKeyStorageActive = true
                EncryptedFileBackend(configDir(), true)
            }
            SecretServiceBackend.available -> {
                osKeyStorageActive = true
                SecretServiceBackend
            }
            else -> {
                osKeyStorageActive = false
                EncryptedFileBackend(configDir(), false)
            }
        }
    }

    fun pref(key: String): String? = backend.get("pref:$key")
    fun setPref(key: String, value: String) { backend.put("pref:$key", value) }

    // ── Session token & expiry ────────────────────────────────────────────
    override fun saveSession(token: String, expiresAtEpochSec: Long) {
        backend.put(KEY_TOKEN, token)
        backend.put(KEY_TOKEN_EXPIRES, expiresAtEpochSec.toString())
    }
    /**
     * A blank stored token is treated the same as a missing one and yields null.
     */
    override fun sessionToken(): String? = backend.get(KEY_TOKEN)?.takeIf { it.isNotBlank() }
    /**
     * A missing or non-numeric expiry yields 0.
     */
    override fun sessionExpiresAt(): Long = backend.get(KEY_TOKEN_EXPIRES)?.toLongOrNull() ?: 0L
    override fun clearSession() {
        backend.remove(KEY_TOKEN)
        backend.remove(KEY_TOKEN_EXPIRES)
    }

    // ── Stable device id ──────────────────────────────────────────────────
    override fun deviceId(): String {
        val existing = backend.get(KEY_DEVICE_ID)
        // A stored id of any length other than 32 is replaced. Sixteen random bytes at two hex
        // digits each give exactly 32 characters; for example, byte 0x0a becomes "0a".
        if (existing != null && existing.length == 32) return existing
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val id = bytes.joinToString("") { "%02x".format(it) }
        backend.put(KEY_DEVICE_ID, id)
        return id
    }

    // ── PIN (salted SHA-256; never plaintext) ─────────────────────────────
    override fun hasPin(): Boolean = backend.get(KEY_PIN_HASH) != null && backend.get(KEY_PIN_SALT) != null
    override fun setPin(pin: String) {
        // Each call draws a fresh salt, so setting the same PIN twice stores different hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        backend.put(KEY_PIN_SALT, Base64.getEncoder().encodeToString(salt))
        backend.put(KEY_PIN_HASH, Base64.getEncoder().encodeToString(hashPin(salt, pin)))
    }
    override fun checkPin(pin: String): Boolean {
        val saltB64 = backend.get(KEY_PIN_SALT) ?: return false
        val hashB64 = backend.get(KEY_PIN_HASH) ?: return false
        // Base64 that fails to decode makes the check return false instead of throwing.
        val salt = runCatching { Base64.getDecoder().decode(saltB64) }.getOrNull() ?: return false
        val expected = runCatching { Base64.getDecoder().decode(hashB64) }.getOrNull() ?: return false
        return MessageDigest.isEqual(expected, hashPin(salt, pin))
    }
    override fun clearPin() {
        backend.remove(KEY_PIN_HASH)
        backend.remove(KEY_PIN_SALT)
    }
    override fun clearAll() {
        listOf(KEY_PIN_HASH, KEY_PIN_SALT, KEY_TOKEN, KEY_TOKEN_EXPIRES, KEY_DEVICE_ID)
            .forEach(backend::remove)
        // After the named keys are removed, clear empties the backend, which also drops every
        // "pref:" entry.
        backend.clear()
    }

    /**
     * Feeds the salt bytes and then the UTF-8 bytes of the PIN into one SHA-256 digest, giving 32
     * bytes.
     */
    private fun hashPin(salt: ByteArray, pin: String): ByteArray =
        MessageDigest.getInstance("SHA-256").run {
            update(salt)
            digest(pin.toByteArray(Charsets.UTF_8))
        }

    companion object {
        /** True when secrets live in OS-backed protected storage. */
        @Volatile var osKeyStorageActive: Boolean = false
            private set
        private const val KEY_PIN_HASH = "pin_hash"
        private const val KEY_PIN_SALT = "pin_salt"
        private const val KEY_TOKEN = "session_token"
        private const val KEY_TOKEN_EXPIRES = "session_expires_at"
        private const val KEY_DEVICE_ID = "device_id"

        /** Per-platform config directory. */
        fun configDir(): File {
            // On Windows this uses APPDATA, falling back to the home directory. Elsewhere it uses
            // a non-blank XDG_CONFIG_HOME, otherwise ~/.config.
            val os = System.getProperty("os.name").lowercase()
            return when {
                os.contains("win") -> File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "SentinelAcademy")
                else -> File(System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }
                    ?: "${System.getProperty("user.home")}/.config", "SentinelAcademy")
            }
        }
    }
}
