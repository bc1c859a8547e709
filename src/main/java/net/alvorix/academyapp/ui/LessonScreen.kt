package net.alvorix.academyapp.ui

import androidx.compose.runtime.Composable

@Composable
fun LessonScreen(vm: AcademyViewModel, nav: Nav, d: Detail.Lesson) {}
