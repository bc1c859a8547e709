/*
 * Shows the signed-in user's certificates from vm.me, a lookup of any certificate code through
 * vm.verify, and a confetti layer for vm.celebrateCode. The lookup input is local state. Editing
 * it, or leaving the tab, clears vm's last result, so a shown result always belongs to the code
 * currently typed in this visit. Each result is shown in one of four ways: rate limited, other
 * lookup error, not found, or the found certificate's details.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import net.alvorix.academyapp.R
import net.alvorix.academyapp.data.certCodeWellFormed
import net.alvorix.academyapp.data.normalizeCertCode
import net.alvorix.academyapp.ui.theme.sentinelGreen

/** The user's certificates, a burst of confetti for a new one, and the lookup of any code. */
@Composable
fun CertsTab(vm: AcademyViewModel) {
    // Holds the raw typed code; it is normalised only when sent.
    var code by remember { mutableStateOf("") }
    // A lookup belongs to this visit of the tab.
    DisposableEffect(Unit) { onDispose { vm.clearVerify() } }
    val reduced = MotionPrefs.enabled
    Box(Modifier.fillMaxSize()) {
        Page {
            Text(stringResource(R.string.certs_title), style = MaterialTheme.typography.headlineSmall)
            val certs = vm.me?.certList.orEmpty()
            if (certs.isEmpty()) Text(stringResource(R.string.certs_empty))
            // Cards are staggered by index against the total count through EntryCard.
            val entrance = rememberListEntrance(true, reduced)
            certs.forEachIndexed { i, c ->
                EntryCard(entrance, i, certs.size) {
                    Text(c.code, style = MaterialTheme.typography.titleMedium)
                    // Shows the catalog's track name when the catalog is loaded and has that slug;
                    // otherwise it shows the raw track value.
                    Text(vm.catalog?.tracks?.firstOrNull { it.slug == c.track }?.name ?: c.track)
                    Text(stringResource(R.string.certs_issued_on, c.issued))
                    // Only the exact status "valid" counts as valid; any other value is shown as
                    // revoked.
                    Status(c.status == "valid")
                }
            }

            Section(R.string.verify_title)
            Muted(stringResource(R.string.verify_hint))
            // Each edit clears the previous result, so an old answer never sits under a changed
            // code.
            Field(code, R.string.verify_code) { code = it; vm.clearVerify() }
            // The button needs a well-formed raw code and no lookup in flight; the code is
            // normalised before it is sent.
            Button(
                onClick = { vm.verify(normalizeCertCode(code)) },
                enabled = certCodeWellFormed(code) && !vm.verifyBusy,
            ) { Text(stringResource(R.string.verify_cta)) }
            if (vm.verifyBusy) CircularProgressIndicator()
            // Cases are checked in order: a rate limit first, any other lookup error as a network
            // error, then not found, and only then the certificate details.
            vm.verifyResult?.let { r ->
                when {
                    r.lookupError == "rate" -> ErrorLine(stringResource(R.string.verify_error_rate))
                    r.lookupError != null -> ErrorLine(stringResource(R.string.error_network))
                    !r.found -> Text(stringResource(R.string.verify_not_found))
                    else -> InfoCard {
                        Text(stringResource(R.string.verify_found), style = MaterialTheme.typography.titleMedium)
                        Text(stringResource(R.string.verify_name, r.name.orEmpty()))
                        Text(stringResource(R.string.verify_certificate, r.certificate.orEmpty()))
                        Text(stringResource(R.string.verify_track, r.trackName ?: r.track.orEmpty()))
                        Text(stringResource(R.string.verify_issued, r.issued.orEmpty()))
                        Status(r.valid)
                    }
                }
            }
        }
        // Drawn over the page; it draws nothing under reduced motion.
        CertificateConfetti(vm.celebrateCode, reduced)
    }
}

/**
 * Valid shows in green; every other status uses the error style with the revoked label.
 */
@Composable
private fun Status(valid: Boolean) {
    if (valid) Text(stringResource(R.string.certs_status_valid), color = sentinelGreen)
    else ErrorLine(stringResource(R.string.certs_status_revoked))
}
