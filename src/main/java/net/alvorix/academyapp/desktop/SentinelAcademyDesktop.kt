package net.alvorix.academyapp.desktop

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.io.File
import net.alvorix.academyapp.R
import net.alvorix.academyapp.data.DesktopStore
import net.alvorix.academyapp.ui.APP_VERSION
import net.alvorix.academyapp.ui.AcademyViewModel
import net.alvorix.academyapp.ui.AppPhase
import net.alvorix.academyapp.ui.AuthScreen
import net.alvorix.academyapp.ui.BootScreen
import net.alvorix.academyapp.ui.LockScreen
import net.alvorix.academyapp.ui.MainScreen
import net.alvorix.academyapp.ui.MotionPrefs
import net.alvorix.academyapp.ui.PendingScreen
import net.alvorix.academyapp.ui.SCREEN_FADE_MS
import net.alvorix.academyapp.ui.SCREEN_FADE_MS_REDUCED
import net.alvorix.academyapp.ui.getPrefsStore
import net.alvorix.academyapp.ui.stringResource
import net.alvorix.academyapp.ui.theme.SentinelTheme


/** The app window: one view model for its lifetime, and the screen of the current phase. */
@Composable
fun ApplicationScope.SentinelAcademyDesktop() {
    val vm = remember {
        AcademyViewModel(
            store = getPrefsStore(),
            catalogCacheDir = File(DesktopStore.configDir(), "catalog"),
            userAgent = "SentinelAcademyDesktop/$APP_VERSION (${System.getProperty("os.name")})",
        )
    }
    val state = rememberWindowState(width = 1100.dp, height = 780.dp)
    Window(
        onCloseRequest = { vm.close(); exitApplication() },
        state = state,
        title = stringResource(R.string.app_name),
    ) {
        // Leaving the window during an exam counts as a blur.
        DisposableEffect(window) {
            val listener = object : WindowFocusListener {
                override fun windowGainedFocus(e: WindowEvent?) {}
                override fun windowLostFocus(e: WindowEvent?) = vm.noteBackgrounded()
            }
            window.addWindowFocusListener(listener)
            onDispose { window.removeWindowFocusListener(listener) }
        }
        LaunchedEffect(state.isMinimized) { if (state.isMinimized) vm.relockIfArmed() }
        SentinelTheme {
            val reduced = MotionPrefs.enabled
            // Set while the lock shows, and kept while the main screen fades out after a sign-out
            // from the lock, so the screen behind it never shows.
            var covered by remember { mutableStateOf(false) }
            if (vm.phase == AppPhase.LOCKED) covered = true else if (vm.phase == AppPhase.MAIN) covered = false
            Surface(Modifier.fillMaxSize()) {
                // The lock goes over the main screen, which stays composed under it, so the user's
                // place and an exam in progress survive a relock.
                val screen = if (vm.phase == AppPhase.LOCKED) AppPhase.MAIN else vm.phase
                Crossfade(screen, animationSpec = tween(if (reduced) SCREEN_FADE_MS_REDUCED else SCREEN_FADE_MS)) { phase ->
                    when (phase) {
                        AppPhase.BOOT -> BootScreen()
                        AppPhase.AUTH -> AuthScreen(vm)
                        AppPhase.PENDING_CONFIRM -> PendingScreen(vm)
                        AppPhase.LOCKED, AppPhase.MAIN -> Box(Modifier.fillMaxSize()) {
                            // While covered, keys never reach the main screen and focus never moves
                            // into it.
                            Box(Modifier.onPreviewKeyEvent { covered }
                                .focusProperties { onEnter = { if (covered) cancelFocusChange() } }.focusGroup()) {
                                MainScreen(vm)
                            }
                            // An opaque surface takes the pointer events too.
                            if (covered) Surface(Modifier.fillMaxSize()) { LockScreen(vm) }
                        }
                    }
                }
            }
        }
    }
}
