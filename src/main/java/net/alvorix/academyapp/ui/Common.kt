package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.R

/** The app's version, shown on the boot screen and in About, and sent in the user agent. */
const val APP_VERSION = "1.0.0"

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

/** A scrolling page with the app's padding. */
@Composable
fun Page(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** An error code from the view model as text: NETWORK_ERROR is error_network, others are the server's words. */
fun errorText(code: String): String =
    if (code == AcademyViewModel.NETWORK_ERROR) stringResource(R.string.error_network) else code

@Composable
fun ErrorLine(text: String) {
    Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}
