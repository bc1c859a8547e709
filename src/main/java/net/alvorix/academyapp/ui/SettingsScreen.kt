/*
 * Builds the whole settings page as one Page that shows only the title and a spinner until the
 * account is loaded. Each section keeps its own remembered inputs and an outcome Msg. Server
 * writes go through the view model with an (ok, message) callback that fills that Msg, and Note
 * renders it under the section. The PIN is kept only in the local store, reduce motion in
 * MotionPrefs, and sign-out fires once a press-and-hold bar is full.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.R
import net.alvorix.academyapp.data.AcademyApi
import net.alvorix.academyapp.data.DesktopStore
import net.alvorix.academyapp.data.capSettingsName
import net.alvorix.academyapp.data.profileInputProblem
import net.alvorix.academyapp.data.settingsOf
import net.alvorix.academyapp.ui.theme.sentinelGreen

/** An outcome line: (true, text) is a success, (false, text) an error. */
private typealias Msg = Pair<Boolean, String>

/** The account's settings: names, privacy and notification switches, password, promo, PIN lock,
 *  reduce motion, sign-out and About. */
@Composable
fun SettingsTab(vm: AcademyViewModel) = Page {
    Text(stringResource(R.string.settings_title), style = MaterialTheme.typography.headlineSmall)
    // return@Page leaves the page lambda, so nothing below composes until vm.me is set.
    val user = vm.me?.user ?: run { CircularProgressIndicator(); return@Page }
    val busy = vm.settingsBusy
    // Any failed write reports the server's words, or error_network.
    fun err(m: String?) = errorText(m ?: AcademyViewModel.NETWORK_ERROR)

    // Keyed on the saved names alone, so a switch's save keeps a name being typed.
    val saved = settingsOf(user)
    Section(R.string.settings_account)
    var name by remember(saved.displayName) { mutableStateOf(saved.displayName) }
    var certName by remember(saved.certName) { mutableStateOf(saved.certName) }
    var profileMsg by remember { mutableStateOf<Msg?>(null) }
    // Every edit passes through capSettingsName before it is stored, so the field only ever holds
    // the capped text.
    Field(name, R.string.settings_name) { name = capSettingsName(it) }
    Field(certName, R.string.settings_cert_name) { certName = capSettingsName(it) }
    // Email is shown read-only; the empty onValueChange drops any edit.
    OutlinedTextField(user.email, {}, Modifier.fillMaxWidth(), readOnly = true, singleLine = true,
        label = { Text(stringResource(R.string.settings_email)) })
    Muted(stringResource(R.string.settings_profile_body))
    Button(onClick = {
        profileMsg = if (profileInputProblem(name, certName) != null) {
            false to stringResource(R.string.settings_names_required)
        } else {
            vm.saveProfile(name, certName) { ok, m ->
                profileMsg = if (ok) true to stringResource(R.string.settings_saved) else false to err(m)
            }
            null
        }
    }, enabled = !busy) { Text(stringResource(R.string.settings_save)) }
    Note(profileMsg)

    // The switches show the account's values; a failed write leaves them and says why.
    var switchMsg by remember { mutableStateOf<Msg?>(null) }
    val onSwitch = { ok: Boolean, m: String? -> switchMsg = if (ok) null else false to err(m) }
    Section(R.string.settings_social_title)
    Toggle(R.string.settings_registry, R.string.settings_registry_body, saved.registry, !busy) {
        // Each social switch sends both flags, the changed one with the other's saved value, so
        // toggling one never resets the other.
        vm.saveSocial(it, saved.leaderboard, onSwitch)
    }
    Toggle(R.string.settings_leaderboard, R.string.settings_leaderboard_body, saved.leaderboard, !busy) {
        vm.saveSocial(saved.registry, it, onSwitch)
    }
    Muted(stringResource(R.string.settings_social_note))
    Section(R.string.settings_notifications_title)
    Toggle(R.string.settings_cert_anniversary, R.string.settings_cert_anniversary_body, saved.notifyCertAnniversary, !busy) {
        // Notifications share switchMsg with the social switches, so the note shows only the
        // latest switch failure, and any success clears it.
        vm.saveNotifications(it, onSwitch)
    }
    Note(switchMsg)

    Section(R.string.settings_password_title)
    Muted(stringResource(R.string.settings_password_body))
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var passwordMsg by remember { mutableStateOf<Msg?>(null) }
    Field(current, R.string.settings_password_current, secret = true) { current = it }
    Field(new, R.string.settings_password_new, secret = true) { new = it }
    // The message is cleared first, and empty fields are refused locally without a call.
    Button(onClick = {
        passwordMsg = null
        if (current.isEmpty() || new.isEmpty()) {
            passwordMsg = false to stringResource(R.string.settings_password_fill)
        } else vm.changePassword(current, new) { ok, m ->
            passwordMsg = when {
                // On success both password fields are emptied before the success text is shown.
                ok -> { current = ""; new = ""; true to stringResource(R.string.settings_password_changed) }
                // The PASSWORD_NOT_CONFIRMED code gets its own string rather than going through
                // err.
                m == AcademyViewModel.PASSWORD_NOT_CONFIRMED -> false to stringResource(R.string.settings_password_not_confirmed)
                else -> false to err(m)
            }
        }
    }, enabled = !busy) { Text(stringResource(R.string.settings_password_change)) }
    Note(passwordMsg)

    Section(R.string.settings_promo_title)
    Muted(stringResource(R.string.settings_promo_body))
    if (user.promo) Text(stringResource(R.string.settings_promo_active), color = sentinelGreen)
    var promo by remember { mutableStateOf("") }
    var promoMsg by remember { mutableStateOf<Msg?>(null) }
    Field(promo, R.string.settings_promo_hint) { promo = it }
    // This button is gated on a non-blank code, not on busy; a refusal wraps err's text in
    // settings_promo_failed.
    Button(onClick = {
        promoMsg = null
        vm.applyPromo(promo) { ok, m ->
            promoMsg = if (ok) true to stringResource(R.string.settings_promo_applied)
            else false to stringResource(R.string.settings_promo_failed, err(m))
        }
    }, enabled = promo.isNotBlank()) { Text(stringResource(R.string.settings_promo_apply)) }
    Note(promoMsg)

    Section(R.string.settings_lock_title)
    Muted(stringResource(R.string.settings_lock_body))
    // Read from the store once, on first composition; after that only this screen's own set and
    // remove update it.
    var hasPin by remember { mutableStateOf(vm.store.hasPin()) }
    var editing by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    var pin2 by remember { mutableStateOf("") }
    var pinMsg by remember { mutableStateOf<Msg?>(null) }
    Text(stringResource(if (hasPin) R.string.settings_lock_on else R.string.settings_lock_off))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { editing = true; pinMsg = null }) {
            Text(stringResource(if (hasPin) R.string.settings_lock_change else R.string.settings_lock_set))
        }
        // Remove clears the stored PIN at once and closes any open editor.
        if (hasPin) TextButton(onClick = {
            vm.store.clearPin(); hasPin = false; editing = false
            pinMsg = true to stringResource(R.string.settings_pin_removed)
        }) { Text(stringResource(R.string.settings_lock_remove)) }
    }
    if (editing) {
        // Non-digits are filtered out as typed, so both entries hold digits only.
        Field(pin, R.string.settings_pin_new, secret = true) { v -> pin = v.filter { it.isDigit() } }
        Field(pin2, R.string.settings_pin_confirm, secret = true) { v -> pin2 = v.filter { it.isDigit() } }
        Button(onClick = {
            pinMsg = when {
                // Mismatch is checked before length: "12" against "13" reports a mismatch, while
                // "123" in both reports too short.
                pin != pin2 -> false to stringResource(R.string.settings_pin_mismatch)
                pin.length < 4 -> false to stringResource(R.string.settings_pin_short)
                else -> {
                    // A valid PIN goes straight to the local store with no server call, and the
                    // editor closes with both fields emptied.
                    vm.store.setPin(pin); hasPin = true; editing = false; pin = ""; pin2 = ""
                    true to stringResource(R.string.settings_pin_saved)
                }
            }
        }) { Text(stringResource(R.string.settings_pin_save)) }
    }
    Note(pinMsg)

    // Always enabled; MotionPrefs.set persists the choice, and MainScreen's transitions read the
    // same flag.
    Toggle(R.string.settings_reduce_motion, R.string.settings_reduce_motion_body, MotionPrefs.enabled, true) {
        MotionPrefs.set(it)
    }

    // Sign-out needs the button held until the bar fills.
    Section(R.string.settings_signout)
    Muted(stringResource(R.string.settings_signout_body))
    val press = remember { MutableInteractionSource() }
    // held is true only while the button stays pressed; the hold progress is derived from it.
    val held by press.collectIsPressedAsState()
    val hold = rememberHoldProgress(held, MotionPrefs.enabled)
    var signedOut by remember { mutableStateOf(false) }
    // The effect restarts whenever hold >= 1f flips; signedOut stops a second logout if the bar
    // drops and fills again.
    LaunchedEffect(hold >= 1f) { if (hold >= 1f && !signedOut) { signedOut = true; vm.logout() } }
    // A tap does nothing: onClick is empty, and only the press state reported through press
    // counts.
    OutlinedButton(onClick = {}, interactionSource = press) { Text(stringResource(R.string.settings_signout)) }
    LinearProgressIndicator(progress = { hold }, Modifier.fillMaxWidth())

    Section(R.string.settings_about)
    Text(stringResource(R.string.start_version, APP_VERSION))
    Text(stringResource(R.string.settings_server, AcademyApi.serverUrl()))
    // Reports whether secrets sit in the OS key storage or in the fallback.
    Text(stringResource(if (DesktopStore.osKeyStorageActive) R.string.about_storage_os else R.string.about_storage_fallback))
    Text(stringResource(R.string.settings_language_note))
}

/**
 * The switch is controlled: it shows checked as passed in and only reports taps through onChange,
 * so it moves once the caller's value changes.
 */
@Composable
private fun Toggle(title: Int, body: Int, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(title))
            Text(stringResource(body), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked, onChange, enabled = enabled)
    }
}

/**
 * Shows nothing for null, success text in green, and failures through ErrorLine.
 */
@Composable
private fun Note(msg: Msg?) {
    msg?.let { (ok, text) -> if (ok) Text(text, color = sentinelGreen) else ErrorLine(text) }
}
