package net.alvorix.academyapp.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Where the main screen is: the selected tab and the detail screens opened over it. */
class Nav {
    var tab by mutableStateOf(Tab.HOME)
    val stack = mutableStateListOf<Detail>()

    fun open(d: Detail) { stack.add(d) }

    /** Swaps the top detail, so back skips it (a lesson's prev/next). */
    fun replace(d: Detail) { stack.removeLastOrNull(); stack.add(d) }

    fun back() { stack.removeLastOrNull() }

    fun toTab(t: Tab) { stack.clear(); tab = t }
}
