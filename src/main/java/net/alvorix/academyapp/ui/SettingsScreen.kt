package net.alvorix.academyapp.ui

import androidx.compose.runtime.Composable

@Composable
fun SettingsTab(vm: AcademyViewModel) {}
