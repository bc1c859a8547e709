package net.alvorix.academyapp.data

/** A track of the academy in one language, with its courses. */
data class Track(
    val slug: String,
    val lang: String,
    val name: String,
    val short: String,
    val kicker: String,
    val pitch: String,
    val pitchLong: String,
    val certName: String,
    val access: String,
    val enrolled: Boolean?,
    val final: FinalInfo?,
    val courses: List<Course>,
)
