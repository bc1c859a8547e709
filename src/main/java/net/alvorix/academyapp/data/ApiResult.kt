/*
 * Models an outcome as Ok with a value and status, or Err, which fits any ApiResult<T> through
 * out-variance.
 */
package net.alvorix.academyapp.data

import org.json.JSONObject

sealed class ApiResult<out T> {
    data class Ok<T>(val value: T, val status: Int) : ApiResult<T>()

    data class Err(
        val status: Int,
        val serverMessage: String?,
        val reason: String? = null,
        val body: JSONObject? = null,
    ) : ApiResult<Nothing>()
}
