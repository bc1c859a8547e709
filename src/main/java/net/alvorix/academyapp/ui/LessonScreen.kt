package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.R
import net.alvorix.academyapp.data.Block
import net.alvorix.academyapp.data.CheckQ
import net.alvorix.academyapp.data.CheckResult
import net.alvorix.academyapp.data.LessonPayload
import net.alvorix.academyapp.ui.theme.sentinelGreen

/** A lesson: its header and blocks, the check and practice questions, and links to its neighbours. */
@Composable
fun LessonScreen(vm: AcademyViewModel, nav: Nav, d: Detail.Lesson) {
    LaunchedEffect(d) { vm.openLesson(d.track, d.course, d.lesson) }
    // Until the effect has run, vm.lesson may still be the previous lesson; it is not shown.
    val l = vm.lesson?.takeIf { it.id == "${d.track}--${d.course}--${d.lesson}" }
    val err = vm.lessonError
    Page {
        when {
            err != null && !vm.lessonLoading -> {
                ErrorLine(errorText(err))
                TextButton(onClick = { vm.openLesson(d.track, d.course, d.lesson) }) {
                    Text(stringResource(R.string.common_retry))
                }
            }
            l == null || vm.lessonLoading -> CircularProgressIndicator()
            // Keyed so the answers and results of one lesson never carry into the next.
            else -> key(l.id) { LessonBody(vm, nav, l) }
        }
    }
}

@Composable
private fun LessonBody(vm: AcademyViewModel, nav: Nav, l: LessonPayload) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Text(l.courseTitle, color = muted, style = MaterialTheme.typography.labelLarge)
    l.moduleTitle?.let { Text(it, color = muted) }
    Text(l.title, style = MaterialTheme.typography.headlineSmall)
    Text(l.intro)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.common_minutes, l.minutes), color = muted)
        // The payload's flag is fixed at load; me shows a check passed since then.
        if (l.done || vm.me?.lessons?.contains(l.id) == true) {
            Text(stringResource(R.string.lesson_done), color = sentinelGreen, fontWeight = FontWeight.Bold)
        }
    }
    l.blocks.forEach { BlockView(it) }

    Section(R.string.lesson_check_title)
    Question(vm, l.check, null)
    if (l.practice.isNotEmpty()) {
        Section(R.string.lesson_practice_title)
        l.practice.forEachIndexed { i, q -> Question(vm, q, i) }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        l.prev?.let { p ->
            OutlinedButton(onClick = { nav.replace(Detail.Lesson(l.track, p.course, p.lesson)) }) {
                Text(stringResource(R.string.lesson_prev))
            }
        }
        l.next?.let { n ->
            Button(onClick = { nav.replace(Detail.Lesson(l.track, n.course, n.lesson)) }) {
                Text(stringResource(R.string.lesson_next))
            }
        }
    }
}

@Composable
private fun Items(items: List<String>, numbered: Boolean) {
    items.forEachIndexed { i, s -> Text(if (numbered) "${i + 1}. $s" else "•  $s", Modifier.padding(start = 12.dp)) }
}

@Composable
private fun BlockView(b: Block) {
    when (b) {
        is Block.Paragraph -> Text(b.x)
        is Block.Heading -> Text(b.x, style = MaterialTheme.typography.titleLarge)
        is Block.BulletList -> Items(b.items, false)
        is Block.Steps -> Items(b.items, true)
        is Block.Callout -> InfoCard {
            val (label, icon) = when (b.kind) {
                "key" -> R.string.callout_key to Icons.Filled.Key
                "warn" -> R.string.callout_warn to Icons.Filled.Warning
                else -> R.string.callout_tip to Icons.Filled.Lightbulb
            }
            val tint = if (b.kind == "warn") MaterialTheme.colorScheme.error else sentinelGreen
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(icon, null, tint = tint)
                Text(stringResource(label), color = tint, fontWeight = FontWeight.Bold)
            }
            Text(b.x)
        }
        is Block.Exercise -> InfoCard {
            Text(stringResource(R.string.lesson_exercise), fontWeight = FontWeight.Bold)
            Text(b.x)
            Items(b.items, false)
        }
        is Block.Unknown -> {}
    }
}

/** One question with its choices; [practice] is null for the lesson's check. */
@Composable
private fun Question(vm: AcademyViewModel, q: CheckQ, practice: Int?) {
    var chosen by remember { mutableStateOf(-1) }
    var missing by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<CheckResult?>(null) }
    var failed by remember { mutableStateOf(false) }
    var shakes by remember { mutableStateOf(0) }
    var ticks by remember { mutableStateOf(0) }
    val reduced = MotionPrefs.enabled
    val shake = rememberShakeOffset(shakes, reduced)
    InfoCard {
        Text(q.q, fontWeight = FontWeight.Bold)
        Choices(q.choices, chosen) { chosen = it; missing = false }
        if (missing) ErrorLine(stringResource(R.string.lesson_select_first))
        Button(onClick = {
            if (chosen < 0) missing = true
            else vm.submitCheck(practice, chosen) { r ->
                result = r; failed = r == null
                if (r?.correct == true) ticks++ else if (r != null) shakes++
            }
        }) { Text(stringResource(R.string.lesson_submit)) }
        if (failed) ErrorLine(stringResource(R.string.error_network))
        result?.let { r ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (r.correct) {
                    DrawnTick(Modifier.size(24.dp), playKey = ticks, reduced = reduced)
                    Text(stringResource(R.string.lesson_correct), color = sentinelGreen, fontWeight = FontWeight.Bold)
                } else {
                    Text(
                        stringResource(R.string.lesson_incorrect),
                        Modifier.shake(shake, reduced),
                        color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold,
                    )
                }
            }
            r.explain?.let { Text(it) }
        }
    }
}
