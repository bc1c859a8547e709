/*
 * Lists the app's navigation tabs, each pairing a string resource label with a filled Material
 * icon.
 */
package net.alvorix.academyapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.ui.graphics.vector.ImageVector
import net.alvorix.academyapp.R

/**
 * Declaration order fixes ordinal and entries order.
 */
enum class Tab(val labelRes: Int, val icon: ImageVector) {
    /**
     * Declared first, so its ordinal is 0 and it heads entries; moving an entry shifts every later
     * ordinal.
     */
    HOME(R.string.nav_home, Icons.Filled.Home),
    TRACKS(R.string.nav_tracks, Icons.Filled.School),
    CERTS(R.string.nav_certs, Icons.Filled.WorkspacePremium),
    SETTINGS(R.string.nav_settings, Icons.Filled.Settings),
}
