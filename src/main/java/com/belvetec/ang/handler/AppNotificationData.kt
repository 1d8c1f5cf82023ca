package com.belvetec.ang.handler

/** One in-app notification: its text, style and how long it is shown. */
data class AppNotificationData(
    val message: CharSequence,
    val type: AppNotificationType = AppNotificationType.NORMAL,
    val durationMs: Long = 2500L,
)
