/*
 * Keeps every key-value pair as one JSON object encrypted with AES-GCM under a random 256-bit key
 * stored in a separate file in the same directory. Each get, put and remove reads and decrypts the
 * whole file, and put and remove re-encrypt and rewrite all of it. Both loadMap and saveMap call
 * key(), which creates the key on first use. When useDpapi is set, the IV and ciphertext also pass
 * through WinDpapi before Base64 encoding.
 */
package net.alvorix.academyapp.data

import org.json.JSONObject
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** A single JSON blob encrypted with AES-GCM; the root key is stored beside
 * the data with owner-only permissions. The encrypted blob can additionally
 * be wrapped with Windows DPAPI. */
internal class EncryptedFileBackend(private val dir: File, private val useDpapi: Boolean) : KVBackend {
    private val dataFile = File(dir, "store.enc")
    private val keyFile = File(dir, "store.key")

    private fun key(): SecretKeySpec {
        dir.mkdirs()
        // A new key is made only when no key file exists, so losing the key file leaves the old
        // data unreadable and loadMap returns an empty map.
        if (!keyFile.exists()) {
            val k = ByteArray(32).also { SecureRandom().nextBytes(it) }
            keyFile.writeText(Base64.getEncoder().encodeToString(k))
            runCatching {
                // Access is first cleared for everyone and then granted back to the owner alone;
                // any failure here is ignored.
                keyFile.setReadable(false, false); keyFile.setWritable(false, false)
                keyFile.setReadable(true, true); keyFile.setWritable(true, true) // owner-only
            }
        }
        // Trimming lets a trailing newline in the key file still decode.
        val raw = Base64.getDecoder().decode(keyFile.readText().trim())
        return SecretKeySpec(raw, "AES")
    }

    private fun protect(plain: ByteArray): ByteArray =
        if (useDpapi) WinDpapi.protect(plain) else plain

    private fun unprotect(data: ByteArray): ByteArray =
        if (useDpapi) WinDpapi.unprotect(data) else data

    @Synchronized
    private fun loadMap(): MutableMap<String, String> {
        if (!dataFile.exists()) return mutableMapOf()
        // Any failure, such as bad Base64, a wrong key, a failed tag check or bad JSON, gives an
        // empty map, so a following put writes a store holding only the new entry.
        return runCatching {
            val raw = unprotect(Base64.getDecoder().decode(dataFile.readText().trim()))
            // Layout is a 12-byte IV and then the ciphertext with its 16-byte tag, so a 40-byte
            // payload holds 12 bytes of plaintext.
            val iv = raw.copyOfRange(0, 12)
            val ct = raw.copyOfRange(12, raw.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
            val obj = JSONObject(String(cipher.doFinal(ct)))
            val m = mutableMapOf<String, String>()
            for (k in obj.keys()) m[k] = obj.getString(k)
            m
        }.getOrDefault(mutableMapOf())
    }

    @Synchronized
    private fun saveMap(map: Map<String, String>) {
        dir.mkdirs()
        // A fresh random IV on every save keeps the IV from repeating under the same key.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        val ct = cipher.doFinal(JSONObject(map).toString().toByteArray())
        val tmp = File(dir, "store.enc.tmp")
        tmp.writeText(Base64.getEncoder().encodeToString(protect(iv + ct)))
        runCatching {
            tmp.setReadable(false, false); tmp.setReadable(true, true)
            tmp.setWritable(false, false); tmp.setWritable(true, true)
        }
        // If the rename fails, the text is copied into dataFile and the temporary file is deleted.
        if (!tmp.renameTo(dataFile)) { dataFile.writeText(tmp.readText()); tmp.delete() }
    }

    override fun get(key: String): String? = loadMap()[key]
    override fun put(key: String, value: String) { val m = loadMap(); m[key] = value; saveMap(m) }
    /**
     * Rewrites the file only when the key was actually present.
     */
    override fun remove(key: String) { val m = loadMap(); if (m.remove(key) != null) saveMap(m) }
    /**
     * Deletes only the data file, so the key file stays and is reused.
     */
    override fun clear() { runCatching { dataFile.delete() } }
}
