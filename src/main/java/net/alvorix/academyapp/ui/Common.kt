package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import net.alvorix.academyapp.R
import net.alvorix.academyapp.data.durationParts

/** The app's version, shown on the boot screen and in About, and sent in the user agent. */
const val APP_VERSION = "1.0.0"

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

/** A one-line text field with its label; [secret] hides what is typed. */
@Composable
fun Field(value: String, label: Int, secret: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(stringResource(label)) },
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None)
}

@Composable
fun ErrorLine(text: String) {
    Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}

@Composable
fun Muted(text: String) = Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)

/** A section heading of a page. */
@Composable
fun Section(title: Int) {
    Text(stringResource(title), Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleLarge)
}

/** A full-width card with its content in a padded column. */
@Composable
fun InfoCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/** A question's choices as radio rows; [selected] is -1 while none is chosen. */
@Composable
fun Choices(choices: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    choices.forEachIndexed { i, c ->
        Row(
            Modifier.fillMaxWidth().selectable(selected == i) { onSelect(i) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected == i, null)
            Text(c, Modifier.padding(start = 8.dp))
        }
    }
}

private val UNITS = listOf(R.string.unit_day, R.string.unit_hour, R.string.unit_min, R.string.unit_sec)

/** A cooldown as "1d 2h 3m 4s", leading zero parts skipped; the argument of road_cooldown. */
fun cooldownText(seconds: Int): String {
    val parts = durationParts(seconds)
    val first = parts.indexOfFirst { it > 0 }.let { if (it < 0) 3 else it }
    return (first..3).joinToString(" ") { parts[it].toString() + stringResource(UNITS[it]) }
}

/** The reported cooldown, counted down locally each second until the next status call. */
@Composable
fun rememberCooldownLeft(seconds: Int): Int {
    var left by remember(seconds) { mutableStateOf(seconds) }
    LaunchedEffect(left) { if (left > 0) { delay(1000); left-- } }
    return left
}
