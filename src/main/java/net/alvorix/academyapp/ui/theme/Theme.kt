package net.alvorix.academyapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The academy's palette: green accents on a dark ground; the confetti draws from these too.
val sentinelGreen = Color(0xFF2FD37A)
val sentinelGreenDim = Color(0xFF1E8C52)
val sentinelGreenSoft = Color(0xFF9BE8BF)
val sentinelText = Color(0xFFE8EEF0)
val sentinelMuted = Color(0xFF8A98A0)
val sentinelError = Color(0xFFFF6B6B)

private val SentinelColors = darkColorScheme(
    primary = sentinelGreen,
    onPrimary = Color(0xFF04140B),
    primaryContainer = sentinelGreenDim,
    onPrimaryContainer = sentinelText,
    secondary = sentinelGreenSoft,
    secondaryContainer = Color(0xFF264D3C),
    onSecondaryContainer = sentinelText,
    onSecondary = Color(0xFF04140B),
    background = Color(0xFF0E1417),
    onBackground = sentinelText,
    surface = Color(0xFF151D21),
    onSurface = sentinelText,
    surfaceVariant = Color(0xFF1F2A2F),
    // Cards and progress tracks take these; Material's defaults would tint them purple.
    surfaceContainerLow = Color(0xFF192226),
    surfaceContainer = Color(0xFF1B2428),
    surfaceContainerHigh = Color(0xFF1F2A2F),
    surfaceContainerHighest = Color(0xFF243136),
    outline = sentinelMuted,
    onSurfaceVariant = sentinelMuted,
    error = sentinelError,
    onError = Color(0xFF1A0505),
)

/** The app's Material 3 theme (dark). */
@Composable
fun SentinelTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = SentinelColors, content = content)
}
