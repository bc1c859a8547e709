package net.alvorix.academyapp.data

/** Progress in a track: whether the final exam was passed, and the final and practice scores. */
data class TrackProgress(
    val finalPassed: Boolean,
    val finalPct: Int?,
    val practicePct: Int?,
)
