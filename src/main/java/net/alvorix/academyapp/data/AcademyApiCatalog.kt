package net.alvorix.academyapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * /api/app/catalog — the published catalog, ETag-cached. The stored ETag is
 * sent as a validator; when catalogUseStored allows it, the stored body is
 * re-parsed. A fresh 2xx body with an ETag is stored before it is parsed.
 */
suspend fun AcademyApi.anonymousCatalog(): ApiResult<Catalog> = withContext(Dispatchers.IO) {
    val cached = catalogCache?.load()
    val headers = if (cached != null) mapOf("If-None-Match" to cached.etag) else emptyMap()
    val resp = getRaw("/api/app/catalog", headers)
    // When there is no response, the status becomes 0, and catalogUseStored decides with that
    // value.
    val status = resp?.status ?: 0
    if (catalogUseStored(status, cached != null)) {
        runCatching { parseCatalog(JSONObject(cached!!.body)) }.getOrNull()?.let {
            return@withContext ApiResult.Ok(it, status)
        }
        // Stored body doesn't parse: fall through to the response itself.
    }
    if (resp != null && resp.status in 200..299 && resp.json != null) {
        // A failed store is swallowed, so a cache write error never blocks returning the fresh
        // catalog.
        resp.etag?.let { tag -> runCatching { catalogCache?.store(tag, resp.text) } }
        return@withContext runCatching { ApiResult.Ok(parseCatalog(resp.json), resp.status) }
            .getOrElse { ApiResult.Err(resp.status, null, body = resp.json) }
    }
    // The message comes from "message", then "error". Blank values count as absent and become
    // null.
    val err = resp?.json
    ApiResult.Err(
        status = status,
        serverMessage = err?.optString("message")?.takeIf { it.isNotBlank() } ?: err?.optString("error")?.takeIf { it.isNotBlank() },
        reason = err?.optString("reason")?.takeIf { it.isNotBlank() },
        body = err,
    )
}
