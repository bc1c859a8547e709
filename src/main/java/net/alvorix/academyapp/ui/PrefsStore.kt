package net.alvorix.academyapp.ui

import net.alvorix.academyapp.data.DesktopStore

// One store for the whole app: preferences and the view model's secrets share it.
private val appStore by lazy { DesktopStore() }

/** The app's one [DesktopStore]. */
fun getPrefsStore(): DesktopStore = appStore
