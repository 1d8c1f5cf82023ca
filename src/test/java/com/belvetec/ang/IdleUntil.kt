package com.belvetec.ang

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Lets the main looper and the background work run until [condition] holds (10 s at most). */
fun idleUntil(condition: () -> Boolean) {
    repeat(500) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    error("timed out")
}

/** Runs [action], whose work runs off the main thread and ends in a toast, and returns the toast's text. */
fun toastAfter(action: () -> Unit): String? {
    val shown = ShadowToast.shownToastCount()
    action()
    val end = System.currentTimeMillis() + 15_000
    while (ShadowToast.shownToastCount() == shown && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return ShadowToast.getTextOfLatestToast()
}
