package net.alvorix.academyapp.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import net.alvorix.academyapp.ui.theme.sentinelGreen

// Shared motion helpers: press sink, list entrance, shake, drawn tick and hold progress.

// Shared easing — cubic-bezier(0.2, 0, 0, 1).
val SentinelEase = CubicBezierEasing(0.2f, 0f, 0f, 1f)

/** Tactile press state: a small scale sink while pressed. Stays at rest under reduced motion. */
@Composable
fun rememberPressable(reduced: Boolean): PressableState {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Reduced motion: no scale animation (stay at rest).
    val target = if (pressed && !reduced) PRESS_SINK else 1f
    val scale by animateFloatAsState(
        targetValue = target,
        animationSpec = tween(durationMillis = PRESS_MS, easing = SentinelEase),
        label = "pressSink",
    )
    // Under reduced motion the animated value is ignored, so a sink already in flight snaps to
    // rest.
    return PressableState(interaction, if (reduced) 1f else scale)
}

/** Remembers a [ListEntrance] keyed on [active] and [reduced]. */
@Composable
fun rememberListEntrance(active: Boolean, reduced: Boolean): ListEntrance =
    remember(active, reduced) { ListEntrance(active, reduced) }

// A fade-in per row, driven by the entrance for this row's index.
@Composable
fun Modifier.listEntrance(entrance: ListEntrance, index: Int): Modifier {
    return this.alpha(entrance.alphaFor(index))
}

/** Applies a [rememberShakeOffset] value: travel along x, or under [reduced] the settle pulse as an alpha. */
fun Modifier.shake(shake: Offset, reduced: Boolean): Modifier =
    if (reduced) alpha(shake.x) else offset { IntOffset(shake.x.roundToInt(), 0) }

/** A horizontal shake on [trigger] change: 360ms through the shake keyframes, then back to rest.
 *  Honors reduced motion: x is then a settle pulse for an alpha (1 at rest), not travel. */
@Composable
fun rememberShakeOffset(trigger: Int, reduced: Boolean, travel: Dp = SHAKE_TRAVEL_DP.dp): Offset {
    val density = LocalDensity.current
    val travelPx = with(density) { travel.toPx() }
    var progress by remember { mutableStateOf(1f) }

    LaunchedEffect(trigger) {
        // A trigger of 0 never shakes, and progress stays at rest (1).
        if (trigger > 0) {
            progress = 0f
            val steps = 36
            for (i in 0 until steps) {
                progress = (i + 1f) / steps
                // 360 / 36 gives 10ms per step.
                delay(SHAKE_MS.toLong() / steps)
            }
            progress = 1f
        }
    }

    if (reduced) {
        // Falls from 1 to 0.7 at the midpoint and back to 1 at the end; this value is not scaled
        // by travelPx.
        val dip = if (progress < 0.5f) 1f - 0.6f * progress else 0.7f + 0.6f * (progress - 0.5f)
        return Offset(dip, 0f)
    }
    val times = shakeKeyframeTimes()
    val offsets = shakeKeyframeOffsets()
    val p = progress.coerceIn(0f, 1f)
    var i = 0
    // Stops at times.size - 2 so i + 1 always indexes a keyframe; past the last time, the last
    // segment is used with local clamped to 1.
    while (i < times.size - 2 && p > times[i + 1]) i++
    val span = (times[i + 1] - times[i]).takeIf { it > 0f } ?: 1f
    val local = ((p - times[i]) / span).coerceIn(0f, 1f)
    val x = offsets[i] + (offsets[i + 1] - offsets[i]) * local
    return Offset(x * travelPx, 0f)
}

/**
 * Drawn fraction (0..1) of the tick path at time [t] (0..1): draws to 38% by t = 0.38, holds
 * until t = 0.6, then draws the rest. Pure and clamped.
 */
fun tickDrawnFraction(t: Float): Float {
    val x = t.coerceIn(0f, 1f)
    // The first branch equals x, and the curve is continuous at 0.38 and 0.6. For example, t = 0.8
    // gives 0.38 + 0.62 × 0.5 = 0.69.
    return when {
        x <= 0.38f -> 0.38f * (x / 0.38f)
        x < 0.6f -> 0.38f // hairline hold
        else -> 0.38f + 0.62f * ((x - 0.6f) / (1f - 0.6f))
    }
}

/**
 * The two-stroke drawn tick: strokes the check path from start to corner, then on to the tip,
 * following [tickDrawnFraction]. Honors reduced motion.
 */
@Composable
fun DrawnTick(
    modifier: Modifier = Modifier,
    color: Color = sentinelGreen,
    /** Changing this replays the reveal. */
    playKey: Int = 1,
    reduced: Boolean = false,
) {
    // Keyed on playKey so a replay restarts from 0. Starting at 1 under reduced motion avoids an
    // empty first frame.
    var progress by remember(playKey) { mutableStateOf(if (reduced) 1f else 0f) }

    LaunchedEffect(playKey, reduced) {
        if (reduced) {
            progress = 1f
        } else {
            progress = 0f
            val steps = 28
            for (i in 0 until steps) {
                progress = tickDrawnFraction((i + 1f) / steps)
                // 470 / 28 truncates to 16ms per step.
                delay(TICK_TOTAL_MS.toLong() / steps)
            }
            progress = 1f
        }
    }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Geometry as fractions of the canvas: a 0.1,0.55 → corner 0.4,0.86 → tip 0.92,0.16.
        val a = Offset(w * 0.10f, h * 0.55f)
        val b = Offset(w * 0.40f, h * 0.86f)
        val c = Offset(w * 0.92f, h * 0.16f)

        val len1 = (b - a).getDistance()
        val len2 = (c - b).getDistance()
        val total = len1 + len2
        var remaining = total * progress

        val path = Path()
        path.moveTo(a.x, a.y)
        // Up to len1 only the first stroke grows; beyond it the first stroke is full and the rest
        // goes to the second.
        if (remaining <= len1) {
            val t = if (len1 == 0f) 0f else remaining / len1
            path.lineTo(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
        } else {
            path.lineTo(b.x, b.y)
            remaining -= len1
            val t = if (len2 == 0f) 0f else remaining / len2
            path.lineTo(b.x + (c.x - b.x) * t, b.y + (c.y - b.y) * t)
        }

        drawPath(
            path = path,
            color = color,
            style = Stroke(width = w * 0.09f, cap = StrokeCap.Round),
        )
    }
}

/** Hold progress 0..1: charges over 1100ms while [held], drains over 275ms on release. */
@Composable
fun rememberHoldProgress(held: Boolean, reduced: Boolean): Float {
    var charge by remember { mutableStateOf(0f) }
    LaunchedEffect(held) {
        if (held) {
            val stepMs = 16L
            // 1100 / 16 gives 68 steps of 16ms, about 1088ms before the final snap to 1.
            val steps = (HOLD_FULL_MS / stepMs).toInt().coerceAtLeast(1)
            // Starts from the step matching the current charge, so pressing again mid-drain
            // resumes rather than restarting. At charge 0.5 that is step 34 of 68.
            for (i in (charge * steps).toInt() until steps) {
                delay(stepMs)
                charge = (i + 1) / steps.toFloat()
            }
            charge = 1f
        } else {
            if (charge > 0f) {
                val stepMs = 16L
                var current = charge
                while (current > 0f) {
                    delay(stepMs)
                    // Each step removes 16/275 ≈ 0.058, so a full charge drains in 18 steps.
                    current -= stepMs / 275f
                    charge = current.coerceAtLeast(0f)
                }
                charge = 0f
            }
        }
    }
    return charge
}
