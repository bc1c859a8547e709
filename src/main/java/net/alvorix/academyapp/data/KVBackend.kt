/*
 * String key-value storage; get returns null when nothing is stored.
 */
package net.alvorix.academyapp.data

/** Key-value storage backend. */
internal interface KVBackend {
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
    fun clear()
}
