/*
 * Lays out the signed-in window as a navigation rail beside one content surface. The surface shows
 * the top detail screen of Nav's stack or, when the stack is empty, the selected tab. Nav holds
 * both as Compose state, so rail taps, back, and the detail screens' own open or replace calls all
 * recompose this screen. AnimatedContent plays a transition on each change of what is shown.
 */
package net.alvorix.academyapp.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.R

/** The signed-in shell: a rail of the tabs, and the detail screens (road, lesson, exam) over them. */
@Composable
fun MainScreen(vm: AcademyViewModel) {
    // remember keeps one Nav, and with it the tab and the open details, across recompositions of
    // this screen.
    val nav = remember { Nav() }
    // True when reduce motion is on; it picks the shorter fade and turns the detail slide into a
    // fade.
    val reduced = MotionPrefs.enabled
    Row(Modifier.fillMaxSize()) {
        NavigationRail {
            // A tab shows as selected only while no detail is open, so with a lesson open no item
            // is lit, and tapping the current tab clears the stack back to it.
            Tab.entries.forEach { t ->
                NavigationRailItem(
                    selected = nav.tab == t && nav.stack.isEmpty(),
                    onClick = { nav.toTab(t) },
                    icon = { Icon(t.icon, null) },
                    label = { Text(stringResource(t.labelRes)) },
                )
            }
        }
        Surface(Modifier.fillMaxSize()) {
            // lastOrNull is null on an empty stack, which makes the tab the animation's target
            // below.
            val detail = nav.stack.lastOrNull()
            AnimatedContent(
                targetState = detail ?: nav.tab,
                transitionSpec = {
                    val ms = if (reduced) SCREEN_FADE_MS_REDUCED else SCREEN_FADE_MS
                    // A detail screen slides in from the right; under reduced motion it fades.
                    val enter = if (targetState is Detail && !reduced) slideInHorizontally(tween(SCREEN_SLIDE_MS)) { it }
                    else fadeIn(tween(ms))
                    enter togetherWith fadeOut(tween(ms))
                },
            ) { screen ->
                when (screen) {
                    is Detail -> Column(Modifier.fillMaxSize()) {
                        // Back pops only the top detail: with Road then Lesson open it returns to
                        // Road, not to the tab.
                        TextButton(onClick = { nav.back() }, Modifier.padding(start = 8.dp, top = 8.dp)) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                            Text(stringResource(R.string.common_back))
                        }
                        // weight(1f) gives the detail screen all the height left under the back
                        // button.
                        Box(Modifier.weight(1f)) {
                            when (screen) {
                                is Detail.Road -> RoadScreen(vm, nav, screen)
                                is Detail.Lesson -> LessonScreen(vm, nav, screen)
                                is Detail.Exam -> ExamScreen(vm, nav, screen)
                            }
                        }
                    }
                    // Certificates and settings get no Nav, so only home and tracks can open
                    // detail screens from a tab.
                    Tab.HOME -> HomeTab(vm, nav)
                    Tab.TRACKS -> TracksTab(vm, nav)
                    Tab.CERTS -> CertsTab(vm)
                    Tab.SETTINGS -> SettingsTab(vm)
                }
            }
        }
    }
}
