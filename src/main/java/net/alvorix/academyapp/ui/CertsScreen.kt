package net.alvorix.academyapp.ui

import androidx.compose.runtime.Composable

@Composable
fun CertsTab(vm: AcademyViewModel) {}
