package com.belvetec.ang

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Lets the main looper and the background work run until [condition] holds (10 s at most). */
fun idleUntil(condition: () -> Boolean) {
    repeat(500) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    error("timed out")
}
