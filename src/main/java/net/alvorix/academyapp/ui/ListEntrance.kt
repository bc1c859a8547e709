package net.alvorix.academyapp.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

/**
 * Staggered entrance for a rendered list: [alphaFor] returns an alpha that eases to 1 after a
 * per-index delay ([staggerDelayMs]), at once when [reduced], and eases to 0 while not [active].
 * The effect is keyed on [active] and the index.
 */
@Stable
class ListEntrance internal constructor(private val active: Boolean, private val reduced: Boolean) {
    @Composable
    fun alphaFor(index: Int): Float {
        // Starts as !active, so an inactive list begins shown and then fades out. The state is
        // remembered without a key, so it survives changes to active.
        val shown = remember { mutableStateOf(!active) }
        // A change to active or index restarts the effect. For example, index 3 waits 3 × 70 = 210
        // ms and then fades in over 180 ms.
        LaunchedEffect(active, index) {
            when {
                !active -> shown.value = false
                reduced -> shown.value = true
                else -> { delay(staggerDelayMs(index).toLong()); shown.value = true }
            }
        }
        // When reduced, the fade uses REDUCED_FADE_MS (120) instead of LIST_FADE_MS (180).
        val alpha by animateFloatAsState(
            targetValue = if (shown.value) 1f else 0f,
            animationSpec = tween(if (reduced) REDUCED_FADE_MS else LIST_FADE_MS, easing = SentinelEase),
            label = "listEntrance$index",
        )
        return alpha
    }
}
