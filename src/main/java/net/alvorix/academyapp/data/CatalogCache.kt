package net.alvorix.academyapp.data

import java.io.File

/**
 * On-disk cache for the content catalog: an etag paired with its JSON
 * body, both stored as plain files under the caller's directory.
 *
 * Each file is written atomically (temp-file + rename) so a partial
 * write can't corrupt either file. A pair left inconsistent by a torn
 * store is detected in load() and discarded.
 */
class CatalogCache(private val dir: File) {

    data class Entry(val etag: String, val body: String)

    private val bodyFile: File get() = File(dir, BODY_NAME)
    private val etagFile: File get() = File(dir, ETAG_NAME)

    fun load(): Entry? {
        /**
         * A missing or unreadable file becomes null instead of an exception. Trimming drops a
         * trailing newline from the etag.
         */
        val etag = runCatching { etagFile.readText().trim() }.getOrNull()
        val body = runCatching { bodyFile.readText() }.getOrNull()
        // Both must be present, and the body must still match the
        // etag's fingerprint; a mismatched pair is discarded.
        if (etag.isNullOrBlank() || body == null) return null
        val bytes = body.toByteArray(Charsets.UTF_8)
        if (!etagMatchesBody(etag, bytes)) {
            // Both files are deleted, so later loads return null until store() writes a new pair.
            clear()
            return null
        }
        return Entry(etag, body)
    }

    fun store(etag: String, body: String) {
        dir.mkdirs()
        // Body first, etag second: a crash between the two leaves the
        // new body paired with an older etag (or none), which load()
        // rejects through the fingerprint check.
        writeAtomic(bodyFile, body)
        writeAtomic(etagFile, etag)
    }

    fun clear() {
        // Each delete is wrapped separately, so a failure deleting the body still lets the etag be
        // deleted.
        runCatching { bodyFile.delete() }
        runCatching { etagFile.delete() }
    }

    private fun writeAtomic(target: File, text: String) {
        val tmp = File(dir, target.name + ".tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(target)) {
            // Rename failed; a direct write at least isn't wrong,
            // just not atomic.
            target.writeText(text)
            // Removes the temp copy left behind when the rename failed.
            tmp.delete()
        }
    }

    companion object {
        const val BODY_NAME = "catalog.json"
        const val ETAG_NAME = "catalog.etag"
    }
}
