package net.alvorix.academyapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes ordinal and entries order. labelRes holds the plain integers 40–43.
 */
enum class Tab(val labelRes: Int, val icon: ImageVector) {
    HOME(40, Icons.Filled.Home),
    TRACKS(41, Icons.Filled.School),
    CERTS(42, Icons.Filled.WorkspacePremium),
    SETTINGS(43, Icons.Filled.Settings),
}
