package com.belvetec.ang.handler

import android.content.Context
import android.content.Intent
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.license.LicenseManager
import com.belvetec.ang.service.CoreConfig
import com.belvetec.ang.service.V2RayVpnService
import com.belvetec.ang.util.Utils

/**
 * Starts and stops the VPN service, tells the screens its state and tests a profile's delay.
 *
 * State broadcast: action [ACTION_STATE], boolean extra [EXTRA_RUNNING], sent to this app's
 * package only, each time the core starts or stops.
 */
object V2RayServiceManager {
    const val ACTION_STATE = "com.belvetec.ang.action.SERVICE_STATE"
    const val EXTRA_RUNNING = "running"
    const val EXTRA_GUID = "guid"

    /**
     * Starts the service with the profile [guid]. Without licence access nothing starts and the
     * payment page opens instead. Returns whether the service was asked to start.
     */
    fun startVService(context: Context, guid: String): Boolean {
        if (!LicenseManager.isAccessGranted) {
            if (LicenseManager.shouldShowPaymentRedirect()) {
                Utils.openUri(context, LicenseManager.paymentChannelUrl)
            }
            return false
        }
        if (MmkvManager.decodeServerConfig(guid) == null) return false
        context.startService(Intent(context, V2RayVpnService::class.java).putExtra(EXTRA_GUID, guid))
        return true
    }

    /** Stops the service; when none was running the screens are told at once that it is stopped. */
    fun stopVService(context: Context) {
        if (!context.stopService(Intent(context, V2RayVpnService::class.java))) {
            sendState(context, isRunning())
        }
    }

    fun isRunning(): Boolean = CoreNativeManager.isRunning()

    fun sendState(context: Context, running: Boolean) {
        context.sendBroadcast(
            Intent(ACTION_STATE).setPackage(context.packageName).putExtra(EXTRA_RUNNING, running)
        )
    }

    /**
     * Measures the profile's delay (blocking), stores it and returns it; -1 when it fails. The
     * profile that the running core carries is tested by a request to the delay-test URL through
     * the core; any other by a connect to its address and port.
     */
    fun testServerDelay(guid: String): Long {
        val profile = MmkvManager.decodeServerConfig(guid) ?: return -1L
        val host = profile.server?.takeIf { it.isNotBlank() }
        val port = profile.serverPort?.toIntOrNull()
        val delay = when {
            isRunning() && guid == MmkvManager.getSelectServer() -> CoreNativeManager.measureUrlDelay(CoreConfig.delayTestUrl())
            host == null || port == null -> -1L
            else -> CoreNativeManager.measureDelay(host, port)
        }
        MmkvManager.encodeServerTestDelayMillis(guid, delay)
        return delay
    }
}
