/*
 * Compose screens shown outside the main UI: a boot splash, the sign-in and sign-up form, a
 * pending-confirmation notice and a PIN lock, all laid out by Centered. The forms keep their
 * inputs in remembered local state and pass submission to AcademyViewModel. They read back busy,
 * authError, authNotice, catalog and catalogFailed from it to show progress and errors. The lock
 * checks the typed PIN against vm.store, then calls unlock on a match or logout when the user
 * signs out.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.R
import net.alvorix.academyapp.data.signupPasswordProblem

/** A centred column for the screens before sign-in. */
@Composable
private fun Centered(content: @Composable () -> Unit) {
    // The scroll wraps the whole box, so a form taller than the window can still be reached; the
    // column is capped at 420dp wide.
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 420.dp).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content() }
    }
}

@Composable
fun BootScreen() = Centered {
    Image(painterResource(R.drawable.sentinel_logo), stringResource(R.string.logo_description), Modifier.size(96.dp))
    Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
    Text(stringResource(R.string.start_version, APP_VERSION), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Sign-in and sign-up forms, with the notice that brought the user here. */
@Composable
fun AuthScreen(vm: AcademyViewModel) = Centered {
    // All of these are remembered only while AuthScreen stays composed, so leaving the screen and
    // coming back starts with empty fields.
    var signup by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var track by remember { mutableStateOf<String?>(null) }
    var promo by remember { mutableStateOf("") }
    // A problem found before sending; the server's own errors come through vm.authError.
    var localError by remember { mutableStateOf<Int?>(null) }

    Image(painterResource(R.drawable.sentinel_logo), stringResource(R.string.logo_description), Modifier.size(72.dp))
    Text(stringResource(if (signup) R.string.auth_signup_title else R.string.auth_login_title),
        style = MaterialTheme.typography.headlineSmall)
    Text(stringResource(R.string.auth_sub), color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Explains why the user landed here; with no notice nothing is shown.
    when (vm.authNotice) {
        AcademyViewModel.AuthNotice.SESSION_EXPIRED -> Text(stringResource(R.string.auth_notice_expired))
        AcademyViewModel.AuthNotice.SIGNED_OUT -> Text(stringResource(R.string.auth_notice_signed_out))
        null -> {}
    }
    Field(email, R.string.auth_email) { email = it }
    Field(password, R.string.auth_password, secret = true) { password = it }
    if (signup) {
        Field(name, R.string.auth_display_name) { name = it }
        Text(stringResource(R.string.auth_track_label), Modifier.fillMaxWidth())
        val tracks = vm.catalog?.tracks.orEmpty()
        // Picks the first catalog track once one exists. While the catalog is null or empty, track
        // stays null and the sign-up check below blocks sending. Setting state during composition
        // causes one more recomposition.
        if (track == null) track = tracks.firstOrNull()?.slug
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            tracks.forEach { t -> FilterChip(track == t.slug, { track = t.slug }, label = { Text(t.name) }) }
        }
        // When the catalog failed to load, the track chips may be empty; retry runs vm.boot()
        // again.
        if (vm.catalogFailed) {
            ErrorLine(stringResource(R.string.error_network))
            TextButton(onClick = { vm.boot() }) { Text(stringResource(R.string.common_retry)) }
        }
        Field(promo, R.string.auth_promo_optional) { promo = it }
    }
    localError?.let { ErrorLine(stringResource(it)) }
    // Three known codes get their own messages; any other code is turned into text by errorText.
    vm.authError?.let { code ->
        ErrorLine(when (code) {
            AcademyViewModel.PASSWORD_SHORT -> stringResource(R.string.auth_error_password_short)
            AcademyViewModel.PASSWORD_LONG -> stringResource(R.string.auth_error_password_long)
            AcademyViewModel.DUPLICATE_EMAIL -> stringResource(R.string.auth_error_duplicate)
            else -> errorText(code)
        })
    }
    // The spinner shows while a request runs, and the button below is disabled for that time.
    if (vm.busy) CircularProgressIndicator()
    Button(
        onClick = {
            localError = null
            if (!signup) {
                // Sign-in has no local checks; blank fields are sent and any failure comes back
                // through vm.authError.
                vm.login(email, password)
            } else {
                val t = track
                // The checks run in order: missing fields first, then password length. For
                // example, with every field filled and signupPasswordProblem returning "short",
                // the short-password message shows and nothing is sent.
                localError = when {
                    email.isBlank() || password.isEmpty() || name.isBlank() || t == null -> R.string.signup_fill_fields
                    signupPasswordProblem(password) == "short" -> R.string.auth_error_password_short
                    signupPasswordProblem(password) == "long" -> R.string.auth_error_password_long
                    else -> null
                }
                // t is checked again so the compiler can smart-cast it. The promo code is trimmed,
                // and a blank one becomes null, which signup sends as JSON null.
                if (localError == null && t != null) vm.signup(email, password, name, t, promo.trim().ifEmpty { null })
            }
        },
        enabled = !vm.busy,
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(if (signup) R.string.auth_signup else R.string.auth_login)) }
    // Switching forms clears both the local and the server error, so a message from one form never
    // shows on the other.
    TextButton(onClick = { signup = !signup; localError = null; vm.authError = null }) {
        Text(stringResource(if (signup) R.string.auth_to_login else R.string.auth_to_signup))
    }
}

@Composable
fun PendingScreen(vm: AcademyViewModel) = Centered {
    Image(painterResource(R.drawable.academy_mark), stringResource(R.string.academy_mark_description), Modifier.size(72.dp))
    Text(stringResource(R.string.pending_title), style = MaterialTheme.typography.headlineSmall)
    Text(stringResource(R.string.pending_body))
    Button(onClick = { vm.backToAuth() }) { Text(stringResource(R.string.pending_back)) }
}

/** The PIN lock over an existing session. */
@Composable
fun LockScreen(vm: AcademyViewModel) = Centered {
    // The PIN lives only in this composable's state and is cleared after each wrong try.
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    var shakes by remember { mutableStateOf(0) }
    // The offset is recomputed whenever shakes changes, so each wrong try sets off another shake.
    val shake = rememberShakeOffset(shakes, MotionPrefs.enabled)

    Image(painterResource(R.drawable.academy_mark), stringResource(R.string.academy_mark_description), Modifier.size(72.dp))
    Text(stringResource(R.string.lock_title), style = MaterialTheme.typography.headlineSmall)
    Text(stringResource(R.string.lock_sub))
    OutlinedTextField(
        pin, { v -> pin = v.filter { it.isDigit() }; wrong = false },
        Modifier.fillMaxWidth().shake(shake, MotionPrefs.enabled),
        singleLine = true, isError = wrong,
        label = { Text(stringResource(R.string.lock_pin_hint)) },
        visualTransformation = PasswordVisualTransformation(),
    )
    if (wrong) ErrorLine(stringResource(R.string.lock_wrong))
    Button(
        onClick = {
            if (vm.store.checkPin(pin)) vm.unlock() else { wrong = true; shakes++; pin = "" }
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(R.string.lock_unlock)) }
    // Signing out from the lock drops the PIN and every other local secret too.
    TextButton(onClick = { vm.logout(dropAll = true) }) { Text(stringResource(R.string.lock_signout)) }
}
