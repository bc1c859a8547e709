package net.alvorix.academyapp.desktop

import androidx.compose.ui.window.application

/** RU: запуск приложения */
/** EN: launch desktop app */
fun main() = application {
    // application blocks until every window is closed, then main returns.
    SentinelAcademyDesktop()
}
