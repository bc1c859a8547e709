/*
 * Immutable certificate record; all four fields, issue value included, are plain strings.
 */
package net.alvorix.academyapp.data

data class CertEntry(
    val code: String,
    val track: String,
    val issued: String,
    val status: String,
)
