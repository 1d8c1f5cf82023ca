package com.belvetec.ang.service

import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.license.LicenseManager

/**
 * Runs the core for the profile named by the start intent's guid. In VPN mode ("pref_mode" is
 * "VPN") it first opens the VPN interface and hands it to the core; in proxy-only mode the core
 * serves its local SOCKS port alone. Stopping the service stops the core.
 */
class V2RayVpnService : VpnService() {
    private var tunInterface: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val guid = intent?.getStringExtra(V2RayServiceManager.EXTRA_GUID)
        if (guid == null || !startCore(guid)) stopSelf()
        return START_NOT_STICKY
    }

    private fun startCore(guid: String): Boolean {
        if (!LicenseManager.isAccessGranted) return false
        val profile = MmkvManager.decodeServerConfig(guid) ?: return false
        val config = CoreConfig.build(guid) ?: return false
        // A start while running switches the profile.
        stopCore()
        if (MmkvManager.decodeSettingsString("pref_mode", "VPN") == "VPN") {
            tunInterface = establishTun(profile)
            // establish() gives null when the app holds no VPN consent (and always under a test
            // host without a device); the core then runs on its SOCKS port alone.
            if (tunInterface == null) Log.w(TAG, "No VPN interface")
        }
        CoreNativeManager.initCoreEnv(this)
        val started = CoreNativeManager.startCore(config, tunInterface?.fd ?: -1)
        // A failed start is reported by onDestroy, which stopSelf brings.
        if (started) V2RayServiceManager.sendState(this, true) else closeTun()
        return started
    }

    private fun establishTun(profile: ProfileItem): ParcelFileDescriptor? {
        val index = MmkvManager.decodeSettingsString("pref_vpn_interface_address_config_index", "0")?.toIntOrNull() ?: 0
        val pair = resources.getStringArray(R.array.vpn_interface_address).let { it.getOrNull(index) ?: it[0] }
        val (v4, v6) = pair.split(',').map { it.trim().replace("x", "1") }
        val builder = Builder()
            .setSession(profile.remarks)
            .setMtu(MmkvManager.decodeSettingsString("pref_vpn_mtu")?.toIntOrNull() ?: 1500)
            .addAddress(v4, 30)
            .addRoute("0.0.0.0", 0)
        if (MmkvManager.decodeSettingsBool("pref_ipv6_enabled")) {
            builder.addAddress(v6, 126).addRoute("::", 0)
        }
        CoreConfig.splitList(MmkvManager.decodeSettingsString("pref_vpn_dns").orEmpty()).ifEmpty { listOf("1.1.1.1") }
            .forEach { dns -> runCatching { builder.addDnsServer(dns) } }
        try {
            // The app's own traffic (the core's connections) must not loop back into the VPN.
            builder.addDisallowedApplication(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.w(TAG, "Own package not found", e)
        }
        return builder.establish()
    }

    private fun stopCore() {
        if (CoreNativeManager.isRunning()) CoreNativeManager.stopCore()
        closeTun()
    }

    private fun closeTun() {
        runCatching { tunInterface?.close() }
        tunInterface = null
    }

    override fun onRevoke() {
        stopSelf()
    }

    override fun onDestroy() {
        stopCore()
        V2RayServiceManager.sendState(this, false)
        super.onDestroy()
    }

    private companion object {
        const val TAG = "V2RayVpnService"
    }
}
