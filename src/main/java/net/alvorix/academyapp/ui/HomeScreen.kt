package net.alvorix.academyapp.ui

import androidx.compose.runtime.Composable

@Composable
fun HomeTab(vm: AcademyViewModel, nav: Nav) {}

@Composable
fun TracksTab(vm: AcademyViewModel, nav: Nav) {}

@Composable
fun RoadScreen(vm: AcademyViewModel, nav: Nav, road: Detail.Road) {}
