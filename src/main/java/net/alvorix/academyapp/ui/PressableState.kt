/*
 * Bundles an interaction source with a scale value; marked stable for Compose.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Stable

@Stable
class PressableState(val interaction: MutableInteractionSource, val scale: Float)
