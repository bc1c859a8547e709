package net.alvorix.academyapp.data

/**
 * State of one confetti piece: position, velocity, rotation and spin,
 * plus the colour index and size used to draw it.
 */
data class ConfettiPiece(
    val x: Float,
    val y: Float,
    val vx: Float,
    val vy: Float,
    val angleDeg: Float,
    val spinDegPerSec: Float,
    val colorIndex: Int,
    val widthPx: Float,
    val heightPx: Float,
)
