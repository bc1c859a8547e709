/*
 * Groups user info with an enrollment list, a lesson set and keyed quiz, track and certificate
 * data.
 */
package net.alvorix.academyapp.data

data class Me(
    val user: UserInfo,
    val enrolled: List<String>,
    val imported: Boolean,
    val lessons: Set<String>,
    val quizzes: Map<String, QuizBest>,
    val tracks: Map<String, TrackProgress>,
    val certs: Map<String, String>,
    val certList: List<CertEntry>,
)
