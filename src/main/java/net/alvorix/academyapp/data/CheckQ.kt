/*
 * Immutable pair of text q and its ordered choices list; equality compares both.
 */
package net.alvorix.academyapp.data

data class CheckQ(val q: String, val choices: List<String>)
