package net.alvorix.academyapp.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * In-app "Reduce motion" preference.
 *
 * Backed by [getPrefsStore]: `pref("reduce_motion") == "1"`. `enabled` is observable
 * Compose state; [set] updates it and persists through the store.
 */
object MotionPrefs {
    /**
     * Read once when the object is first accessed, and any stored value other than "1" means off.
     */
    var enabled by mutableStateOf(getPrefsStore().pref("reduce_motion") == "1")
        private set

    /** Persist and apply the preference (updates the observable state). */
    fun set(value: Boolean) {
        enabled = value
        getPrefsStore().setPref("reduce_motion", if (value) "1" else "0")
    }
}
