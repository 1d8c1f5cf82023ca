package com.belvetec.ang.service

import android.content.Intent
import android.content.pm.PackageManager
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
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
            tunInterface = establishTun(profile, config)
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

    private fun establishTun(profile: ProfileItem, config: String): ParcelFileDescriptor? {
        val index = MmkvManager.decodeSettingsString("pref_vpn_interface_address_config_index", "0")?.toIntOrNull() ?: 0
        val pair = resources.getStringArray(R.array.vpn_interface_address).let { it.getOrNull(index) ?: it[0] }
        val (v4, v6) = pair.split(',').map { it.trim().replace("x", "1") }
        val builder = Builder()
            .setSession(profile.remarks)
            .setMtu(MmkvManager.decodeSettingsString("pref_vpn_mtu")?.toIntOrNull() ?: 1500)
            .addAddress(v4, 30)
        // Bypass LAN ("1") routes everything but the private ranges; IPv6 then takes global unicast only.
        val bypassLan = MmkvManager.decodeSettingsString("pref_vpn_bypass_lan", "1") == "1"
        val routes = if (bypassLan) routesExcluding(CoreConfig.PRIVATE_IPV4) else listOf("0.0.0.0" to 0)
        routes.forEach { (address, length) -> builder.addRoute(address, length) }
        if (MmkvManager.decodeSettingsBool("pref_ipv6_enabled")) {
            builder.addAddress(v6, 126)
            if (bypassLan) builder.addRoute("2000::", 3) else builder.addRoute("::", 0)
        }
        val httpPort = CoreConfig.inboundPort(config, "http")
        if (httpPort != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", httpPort))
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

        /** The fewest IPv4 routes (address to prefix length) that cover all but the [excluded] CIDRs. */
        fun routesExcluding(excluded: List<String>): List<Pair<String, Int>> {
            val ranges = excluded.map { cidr ->
                cidr.substringBefore('/').split('.').fold(0L) { acc, part -> (acc shl 8) or part.toLong() } to
                    cidr.substringAfter('/').toInt()
            }
            val routes = mutableListOf<Pair<String, Int>>()
            fun cover(base: Long, length: Int) {
                val overlapping = ranges.filter { (address, len) ->
                    val shift = 32 - minOf(length, len)
                    address ushr shift == base ushr shift
                }
                when {
                    overlapping.isEmpty() -> routes += (24 downTo 0 step 8).joinToString(".") { ((base shr it) and 255).toString() } to length
                    overlapping.any { it.second <= length } -> Unit
                    else -> {
                        cover(base, length + 1)
                        cover(base or (1L shl (31 - length)), length + 1)
                    }
                }
            }
            cover(0L, 0)
            return routes
        }
    }
}
