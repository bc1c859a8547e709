/*
 * A note paired with its domain and label, all plain strings.
 */
package net.alvorix.academyapp.data

data class MissedNote(val domain: String, val label: String, val note: String)
