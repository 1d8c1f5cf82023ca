package com.belvetec.ang.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager

/** With pref_is_booted on, starts the selected profile when the device has booted (the licence check applies). */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED || !MmkvManager.decodeSettingsBool("pref_is_booted")) return
        MmkvManager.getSelectServer()?.let { V2RayServiceManager.startVService(context, it) }
    }
}
