/*
 * Turns key downs and ups into clicks: up reports a click only for the same key, not canceled,
 * released before longPressMillis. Repeats and downs inside the guard cancel the pending press and
 * extend ignoreUntil.
 */
package com.belvetec.ang.ui.tv.compose

import androidx.compose.ui.input.key.Key

/** Reports a click only after the key is released from a short press. */
internal class DpadShortPress(
    private val longPressMillis: Long,
    private val repeatGuardMillis: Long,
) {
    private var pendingKey: Key? = null
    private var pressedAt = 0L
    private var ignoreUntil = Long.MIN_VALUE

    fun down(
        key: Key,
        time: Long,
        repeat: Boolean,
    ) {
        if (repeat || time <= ignoreUntil) {
            cancel()
            ignoreUntil = time + repeatGuardMillis
            return
        }
        pendingKey = key
        pressedAt = time
    }

    fun up(
        key: Key,
        time: Long,
        canceled: Boolean,
    ): Boolean {
        // For example, with longPressMillis 500, a down at 100 and an up at 650 give 550 ms: no
        // click, and ignoreUntil moves past 650.
        val isDragGesture = pendingKey == key && time - pressedAt >= longPressMillis
        val shouldClick = pendingKey == key && !isDragGesture && !canceled
        cancel()
        return if (isDragGesture || time <= ignoreUntil) {
            ignoreUntil = time + repeatGuardMillis
            shouldClick
        } else {
            shouldClick
        }
    }

    fun cancel() {
        pendingKey = null
    }
}
