package net.alvorix.academyapp.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import net.alvorix.academyapp.R
import net.alvorix.academyapp.data.Course
import net.alvorix.academyapp.data.Me
import net.alvorix.academyapp.data.Track
import net.alvorix.academyapp.data.courseEnterable
import net.alvorix.academyapp.data.finalUnlocked
import net.alvorix.academyapp.data.trackProgress
import net.alvorix.academyapp.data.weeklyGoalFraction

private fun lessonIds(t: Track) = t.courses.flatMap { c -> c.modules.flatMap { m -> m.lessons.map { it.id } } }

private fun progressOf(t: Track, me: Me?): Float =
    lessonIds(t).let { ids -> trackProgress(ids.count { me?.lessons?.contains(it) == true }, ids.size) }

/** A tap target that sinks while pressed (at rest under reduced motion). */
@Composable
private fun Modifier.tap(onClick: () -> Unit): Modifier {
    val p = rememberPressable(MotionPrefs.enabled)
    return scale(p.scale).clickable(p.interaction, LocalIndication.current, onClick = onClick)
}

/** A list card: the first [staggerCount] rows fade in one after another; tappable when [onClick] is given. */
@Composable
fun EntryCard(e: ListEntrance, i: Int, n: Int, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    var m: Modifier = Modifier
    if (i < staggerCount(n)) m = m.listEntrance(e, i)
    if (onClick != null) m = m.tap(onClick)
    InfoCard(m, content)
}

@Composable
private fun Title(text: String) = Text(text, style = MaterialTheme.typography.titleMedium)

@Composable
private fun Progress(f: Float) {
    LinearProgressIndicator({ f }, Modifier.fillMaxWidth())
    Muted(stringResource(R.string.track_progress, (f * 100).roundToInt()))
}

@Composable
private fun Retry(vm: AcademyViewModel, code: String) {
    ErrorLine(errorText(code))
    TextButton(onClick = { vm.refreshAll() }) { Text(stringResource(R.string.common_retry)) }
}

/** Home: greeting, the streak card with its weekly-goal ring, and the enrolled tracks. */
@Composable
fun HomeTab(vm: AcademyViewModel, nav: Nav) = Page {
    val me = vm.me
    Text(stringResource(R.string.home_greeting, me?.user?.displayName.orEmpty()), style = MaterialTheme.typography.headlineSmall)
    if (vm.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    vm.homeError?.let { Retry(vm, it) }
    vm.streaks?.let { s ->
        Card(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator({ weeklyGoalFraction(s.lessonsThisWeek, s.weeklyGoal) }, Modifier.size(72.dp), strokeWidth = 8.dp)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Title(stringResource(R.string.home_streak_title))
                    Text(stringResource(R.string.streak_current, s.current))
                    Text(stringResource(R.string.streak_longest, s.longest))
                    Text(stringResource(R.string.streak_this_week, s.lessonsThisWeek, s.weeklyGoal))
                    Muted(stringResource(R.string.streak_goal_guide))
                }
            }
        }
    }
    Title(stringResource(R.string.home_my_tracks))
    if (me != null && me.enrolled.isEmpty()) Muted(stringResource(R.string.home_no_tracks))
    val mine = me?.enrolled.orEmpty().mapNotNull { s -> vm.catalog?.tracks?.find { it.slug == s } }
    val e = rememberListEntrance(mine.isNotEmpty(), MotionPrefs.enabled)
    mine.forEachIndexed { i, t ->
        EntryCard(e, i, mine.size, { nav.open(Detail.Road(t.slug)) }) {
            Title(t.name)
            Progress(progressOf(t, me))
        }
    }
}

/** Tracks: every track of the catalog with its facts, enrolment, and the way to its road. */
@Composable
fun TracksTab(vm: AcademyViewModel, nav: Nav) = Page {
    // The track last asked for, so a refusal shows on its own card.
    var asked by remember { mutableStateOf<String?>(null) }
    if (vm.catalogFailed) Retry(vm, AcademyViewModel.NETWORK_ERROR)
    val tracks = vm.catalog?.tracks.orEmpty()
    val e = rememberListEntrance(tracks.isNotEmpty(), MotionPrefs.enabled)
    tracks.forEachIndexed { i, t ->
        val enrolled = vm.me?.enrolled?.contains(t.slug) == true
        EntryCard(e, i, tracks.size) {
            Text(t.kicker, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            Text(t.name, style = MaterialTheme.typography.titleLarge)
            Text(t.short)
            Muted(t.pitch)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                if (t.access == "free") Text(stringResource(R.string.track_free), color = MaterialTheme.colorScheme.primary)
                Text(stringResource(R.string.track_courses, t.courses.size))
                Text(stringResource(R.string.track_lessons, lessonIds(t).size))
            }
            t.final?.let { Muted(stringResource(R.string.track_final_info, it.bankQuestions, it.draw, it.minutes, it.passPct)) }
            if (enrolled) {
                Progress(progressOf(t, vm.me))
                Button(onClick = { nav.open(Detail.Road(t.slug)) }) { Text(stringResource(R.string.track_view_road)) }
            } else {
                Button(onClick = { asked = t.slug; vm.enroll(t.slug) }, enabled = !vm.busy) { Text(stringResource(R.string.track_enroll)) }
                if (asked == t.slug) vm.actionMessage?.let { ErrorLine(errorText(it)) }
            }
        }
    }
}

/** The road of one track: its courses with lessons and quizzes, the final and practice. */
@Composable
fun RoadScreen(vm: AcademyViewModel, nav: Nav, road: Detail.Road) = Page {
    val slug = road.trackSlug
    LaunchedEffect(slug) { vm.refreshCooldown(slug) }
    val left = rememberCooldownLeft(vm.cooldownSeconds)
    val t = vm.catalog?.tracks?.find { it.slug == slug }
    if (t == null) {
        if (vm.catalogFailed) Retry(vm, AcademyViewModel.NETWORK_ERROR) else CircularProgressIndicator()
        return@Page
    }
    val me = vm.me
    Text(t.name, style = MaterialTheme.typography.headlineSmall)
    Progress(progressOf(t, me))
    val n = t.courses.size + 1
    val e = rememberListEntrance(true, MotionPrefs.enabled)
    listOf(false to R.string.road_core, true to R.string.road_electives).forEach { (elective, label) ->
        val cs = t.courses.filter { it.elective == elective }
        if (cs.isNotEmpty()) Title(stringResource(label))
        cs.forEach { c -> EntryCard(e, t.courses.indexOf(c), n) { CourseBody(t, c, me, nav) } }
    }
    val tp = me?.tracks?.get(slug)
    val passed = tp?.finalPassed == true
    EntryCard(e, n - 1, n) {
        Title(stringResource(R.string.road_final))
        t.final?.let { Muted(stringResource(R.string.track_final_info, it.bankQuestions, it.draw, it.minutes, it.passPct)) }
        if (passed) Text(stringResource(R.string.road_final_passed), color = MaterialTheme.colorScheme.primary)
        tp?.finalPct?.let { Text(stringResource(R.string.road_final_best, it)) }
        if (left > 0) {
            ErrorLine(stringResource(R.string.road_cooldown, cooldownText(left)))
        }
        if (finalUnlocked(t.courses.filter { !it.elective }.map { it.state.orEmpty() })) {
            Button(onClick = { nav.open(Detail.Exam(slug, "final", null, null)) }, enabled = left == 0) {
                Text(stringResource(R.string.road_final_cta))
            }
        } else Muted(stringResource(R.string.road_final_locked_note))
        if (passed && !me.certs.containsKey(slug)) Text(stringResource(R.string.road_cert_ready), color = MaterialTheme.colorScheme.primary)
        tp?.practicePct?.let { Text(stringResource(R.string.road_practice_best, it)) }
        OutlinedButton(onClick = { nav.open(Detail.Exam(slug, "practice", null, null)) }) {
            Text(stringResource(R.string.road_practice_cta))
        }
    }
}

/** One course on the road: facts, state, and when enterable its lessons; then its quiz. */
@Composable
private fun ColumnScope.CourseBody(t: Track, c: Course, me: Me?, nav: Nav) {
    val open = courseEnterable(c.state)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Title(c.title)
        when (c.state) {
            "locked" -> { Icon(Icons.Filled.Lock, null, Modifier.size(16.dp)); Muted(stringResource(R.string.road_locked)) }
            "complete" -> Text(stringResource(R.string.road_done), color = MaterialTheme.colorScheme.primary)
        }
    }
    Text(c.tagline)
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Muted(c.difficulty)
        Muted(stringResource(R.string.common_minutes, c.estMinutes))
    }
    if (open) c.modules.forEach { m ->
        Text(m.title, style = MaterialTheme.typography.labelLarge)
        m.lessons.forEach { l ->
            val done = me?.lessons?.contains(l.id) == true
            Row(
                Modifier.fillMaxWidth().tap { nav.open(Detail.Lesson(t.slug, c.slug, l.slug)) }.padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(if (done) Icons.Filled.CheckCircle else Icons.Outlined.Circle, null, Modifier.size(18.dp),
                    tint = if (done) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                Text(l.title, Modifier.weight(1f))
                Muted(stringResource(R.string.common_minutes, l.minutes))
            }
        }
    }
    c.quiz?.let { q ->
        Text(stringResource(R.string.road_quiz, q.draw, q.pool, q.passPct))
        me?.quizzes?.get("${t.slug}--${c.slug}")?.takeIf { it.passed }?.let {
            Text(stringResource(R.string.road_quiz_passed, it.pct), color = MaterialTheme.colorScheme.primary)
        }
        if (open) OutlinedButton(onClick = { nav.open(Detail.Exam(t.slug, "quiz", c.slug, null)) }) {
            Text(stringResource(R.string.road_quiz_cta))
        } else Muted(stringResource(R.string.road_quiz_locked_note))
    }
}
