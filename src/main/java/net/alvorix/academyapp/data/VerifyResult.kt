/*
 * Holds the outcome of one lookup as a plain data class; found, status and valid are required,
 * while every other field defaults to null.
 */
package net.alvorix.academyapp.data

/**
 * A not-found result can be built from found, status and valid alone.
 */
data class VerifyResult(
    val found: Boolean,
    val name: String? = null,
    val track: String? = null,
    val trackName: String? = null,
    val certificate: String? = null,
    val issued: String? = null,
    val status: String,
    val valid: Boolean,
    val lookupError: String? = null,
)
