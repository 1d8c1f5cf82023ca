package com.belvetec.ang.extension

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import com.belvetec.ang.enums.EConfigType

/** Suspends for [timeMillis]; the pause between in-app notifications. */
suspend fun delay(timeMillis: Long) = kotlinx.coroutines.delay(timeMillis)

/** A type without a share link: its profile is a whole config, a group or a chain. */
fun EConfigType.isComplexType(): Boolean = protocolScheme.isEmpty()

fun Context.toast(@StringRes resId: Int) {
    Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
}
