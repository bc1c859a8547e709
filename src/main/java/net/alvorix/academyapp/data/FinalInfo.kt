/*
 * Groups four integers: bank questions, draw, minutes and pass percentage.
 */
package net.alvorix.academyapp.data

data class FinalInfo(val bankQuestions: Int, val draw: Int, val minutes: Int, val passPct: Int)
