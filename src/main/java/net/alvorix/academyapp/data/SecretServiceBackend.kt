package net.alvorix.academyapp.data

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/** Secret Service store via libsecret (JNA), schema `net.alvorix.academy.desktop.password`
 *  with attrs application/key. `available` runs a `__probe__` lookup and is false when the library
 *  or schema could not be loaded or the lookup reports an error. */
internal object SecretServiceBackend : KVBackend {
    private const val APP = "net.alvorix.academy.desktop"
    private val lib: LibSecret? = runCatching { Native.load("secret-1", LibSecret::class.java) }.getOrNull()
    private val schema: Pointer? = runCatching {
        // Flags and both attribute types are 0 (plain strings); the trailing null ends libsecret's
        // vararg attribute list.
        lib?.secret_schema_new(APP + ".password", 0,
            "application", 0,
            "key", 0, null)
    }.getOrNull()

    val available: Boolean by lazy {
        val l = lib ?: return@lazy false
        val s = schema ?: return@lazy false
        runCatching {
            val err = PointerByReference()
            // Only here is an error slot passed; a missing probe entry returns null without
            // setting it.
            l.secret_password_lookup_sync(s, null, err, "application", APP, "key", "__probe__", null)
            err.value == null
        }.getOrDefault(false)
    }

    /**
     * A missing library, schema or any thrown error reads as an absent key.
     */
    override fun get(key: String): String? = runCatching {
        lib?.secret_password_lookup_sync(schema, null, null, "application", APP, "key", key, null)
    }.getOrNull()

    /**
     * Store failures are dropped silently.
     */
    override fun put(key: String, value: String) { runCatching {
        lib?.secret_password_store_sync(schema, null,
            "Sentinel Academy: $key", value, null, null,
            "application", APP, "key", key, null)
    } }

    override fun remove(key: String) { runCatching {
        lib?.secret_password_clear_sync(schema, null, null, "application", APP, "key", key, null)
    } }

    override fun clear() { /* no bulk clear; entries are removed by key */ }
}
