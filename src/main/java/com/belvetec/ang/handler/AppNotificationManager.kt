/*
 * Publishes in-app notifications through a shared flow with no replay, so only the collectors
 * active at that moment receive each one.
 */
package com.belvetec.ang.handler

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** App-wide source of the in-app notifications that AppNotificationBridge shows. */
object AppNotificationManager {
    private val _notifications = MutableSharedFlow<AppNotificationData>(extraBufferCapacity = 16)
    val notifications: SharedFlow<AppNotificationData> = _notifications.asSharedFlow()

    fun show(message: CharSequence, type: AppNotificationType = AppNotificationType.NORMAL) {
        // tryEmit never suspends. Once 16 notifications wait for slow collectors, further ones are
        // dropped.
        _notifications.tryEmit(AppNotificationData(message, type))
    }
}
