package net.alvorix.academyapp.ui

/** RU: фаза приложения */
/** EN: app lifecycle phase */
enum class AppPhase { BOOT, LOCKED, AUTH, PENDING_CONFIRM, MAIN }
