package net.alvorix.academyapp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.onSizeChanged
import kotlin.random.Random
import net.alvorix.academyapp.data.CONFETTI_MAX_PIECES
import net.alvorix.academyapp.data.ConfettiPiece
import net.alvorix.academyapp.data.confettiBurst
import net.alvorix.academyapp.data.confettiStep
import net.alvorix.academyapp.ui.theme.sentinelGreen
import net.alvorix.academyapp.ui.theme.sentinelGreenDim
import net.alvorix.academyapp.ui.theme.sentinelGreenSoft
import net.alvorix.academyapp.ui.theme.sentinelText

/** RU: палитра конфетти (зелёные/белые/приглушённые) */
/** EN: confetti palette (green/white/muted) */
private val CONFETTI_COLORS = listOf(sentinelGreen, sentinelGreenDim, sentinelGreenSoft, sentinelText)

/**
 * RU: одноразовый конфетти-burst на сертификате. Засев заново при смене [triggerKey];
 *     при [reduced] (reduced-motion) или пустом ключе ничего не рисуется. Размер канваса
 *     задаёт точку вылета частиц; каждый кадр двигает их через `confettiStep`.
 * EN: one-time confetti burst on the certificate. Re-seeds when [triggerKey] changes and
 *     draws nothing when [reduced] (reduced-motion) or the key is null. Canvas size sets
 *     the burst origin; each frame steps the pieces via `confettiStep`.
 */
@Composable
fun CertificateConfetti(triggerKey: Any?, reduced: Boolean) {
    if (reduced || triggerKey == null) return // EN: reduced motion or nothing to celebrate: draw nothing.
    // Keyed on triggerKey, so a new key resets both the pieces and the seeded flag.
    var pieces by remember(triggerKey) { mutableStateOf<List<ConfettiPiece>>(emptyList()) }
    var seeded by remember(triggerKey) { mutableStateOf(false) }

    // RU: ~3.2 с покадрового шага, затем очищаем (список не растёт).
    // EN: step the pieces each frame for ~3.2 s, then clear them (the list never grows).
    LaunchedEffect(triggerKey, seeded) {
        if (!seeded) return@LaunchedEffect
        var last = -1L
        var elapsed = 0f
        // Elapsed sums the capped steps, so after stalls the wall-clock time can exceed 3.2 s.
        while (elapsed < 3.2f) {
            withFrameMillis { now ->
                val dt = if (last < 0) 0.016f else ((now - last) / 1000f).coerceIn(0f, 0.05f)
                last = now
                elapsed += dt
                pieces = pieces.map { confettiStep(it, dt) }
            }
        }
        // Clearing stops all drawing once the burst ends.
        pieces = emptyList()
    }

    Canvas(
        Modifier.fillMaxSize().onSizeChanged { sz ->
            if (!seeded && sz.width > 0) {
                pieces = confettiBurst(sz.width / 2f, sz.height * 0.18f, CONFETTI_MAX_PIECES, Random)
                seeded = true
            }
        },
    ) {
        // Each rectangle rotates around its own centre.
        for (p in pieces) rotate(p.angleDeg, Offset(p.x, p.y)) {
            drawRect(
                color = CONFETTI_COLORS[p.colorIndex % CONFETTI_COLORS.size],
                topLeft = Offset(p.x - p.widthPx / 2f, p.y - p.heightPx / 2f),
                size = Size(p.widthPx, p.heightPx),
            )
        }
    }
}
