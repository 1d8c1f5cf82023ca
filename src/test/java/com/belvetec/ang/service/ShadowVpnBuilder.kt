package com.belvetec.ang.service

import android.net.ProxyInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stands in for the system's VPN interface, which a test host lacks: VpnService.Builder's address
 * calls need Android's own InetAddress and the system services. Like a device without a VPN
 * interface it establishes nothing, so the core runs on its SOCKS port alone. It keeps the routes
 * and the HTTP proxy that the app asked for.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real.also { routes += "$address/$prefixLength" }

    @Implementation
    fun setHttpProxy(proxy: ProxyInfo): VpnService.Builder = real.also { httpProxy = proxy }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = real

    @Implementation
    fun establish(): ParcelFileDescriptor? = null

    companion object {
        val routes = mutableListOf<String>()
        var httpProxy: ProxyInfo? = null
    }
}
