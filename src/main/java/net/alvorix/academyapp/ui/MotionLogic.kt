package net.alvorix.academyapp.ui

import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Pure motion constants + reduce-motion resolution.
 *
 * These carry the app-scaled *values* and the testable resolution logic. The helpers are pure
 * (no Compose).
 */

// ── Press ─────────────────────────────────────────────────────────────────────
const val PRESS_SINK = 0.95f
const val PRESS_MS = 120

// ── Staggered entrance ────────────────────────────────────────────────────────
const val STAGGER_STEP_MS = 70
/**
 * Index 9 and beyond share the last delay of 9 × 70 = 630 ms, and a negative index gets 0.
 */
const val STAGGER_CAP = 10
const val LIST_FADE_MS = 180

// ── State feedback ────────────────────────────────────────────────────────────
const val SHAKE_MS = 360
const val SHAKE_TRAVEL_DP = 8f
const val TICK_TOTAL_MS = 470
/**
 * This is a fraction of TICK_TOTAL_MS: 0.38 × 470 ≈ 179 ms.
 */
const val TICK_ARM1_SHARE = 0.38f
/**
 * This is a fraction of TICK_TOTAL_MS: 0.22 × 470 ≈ 103 ms.
 */
const val TICK_BEAT_SHARE = 0.22f
const val DRAWN_LINE_MS = 650
const val HOLD_FULL_MS = 1100
const val REDUCED_FADE_MS = 120

// ── Screen transitions ────────────────────────────────────────────────────────
const val SCREEN_FADE_MS = 220
const val SCREEN_FADE_MS_REDUCED = 120
const val SCREEN_SLIDE_MS = 300

/** Keyframe times and per-keyframe offsets (×[SHAKE_TRAVEL_DP]) for the shake. */
private val SHAKE_TIMES = listOf(0f, 0.18f, 0.38f, 0.57f, 0.76f, 0.9f, 1f)
/**
 * Pairs index by index with SHAKE_TIMES, so both must stay the same length. At 8 dp travel the
 * peaks are 8, −5.76 and 3.6 dp.
 */
private val SHAKE_OFFSETS = listOf(0f, 1f, -0.72f, 0.45f, -0.22f, 0.07f, 0f)

/** Reduced motion when the animator-duration scale [animatorScale] is at or below 0. */
fun reducedMotion(animatorScale: Float) = animatorScale <= 0f

/** Number of items that get a staggered entrance, clamped to 0..[STAGGER_CAP]. */
fun staggerCount(itemCount: Int): Int = itemCount.coerceIn(0, STAGGER_CAP)

/** Delay (ms) for the [index]-th staggered item: a [STAGGER_STEP_MS] step, never past the cap. */
fun staggerDelayMs(index: Int): Int = if (index < 0) 0 else index.coerceAtMost(STAGGER_CAP - 1) * STAGGER_STEP_MS

/** The shake keyframe times, a finite settle (ends at 1). */
fun shakeKeyframeTimes(): List<Float> = SHAKE_TIMES

/** The shake per-keyframe offsets (×[SHAKE_TRAVEL_DP]), a zero-ended decaying oscillation. */
fun shakeKeyframeOffsets(): List<Float> = SHAKE_OFFSETS
