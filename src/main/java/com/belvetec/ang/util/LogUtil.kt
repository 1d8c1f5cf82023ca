/*
 * Passes warnings and errors straight to android.util.Log; e also takes an optional throwable.
 */
package com.belvetec.ang.util

import android.util.Log

/** Thin wrapper over android.util.Log. */
object LogUtil {
    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
    }
}
