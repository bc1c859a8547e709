/*
 * Groups a code, a URL and a status string together.
 */
package net.alvorix.academyapp.data

data class IssueResult(val code: String, val url: String, val status: String)
