package com.belvetec.ang.dto.entities

import com.belvetec.ang.enums.EConfigType

/**
 * A stored server profile, kept in MMKV as JSON under its guid. Every field has a default so
 * Gson builds it through the no-argument constructor.
 */
data class ProfileItem(
    var configType: EConfigType = EConfigType.VMESS,
    /** The subscription (group) the profile belongs to; empty for none. */
    var subscriptionId: String = "",
    var addedTime: Long = System.currentTimeMillis(),
    var remarks: String = "",
    var server: String? = null,
    var serverPort: String? = null,

    /** UUID (VMess/VLESS) or password (Trojan, Shadowsocks, Hysteria2, SOCKS/HTTP). */
    var password: String? = null,
    /** Cipher (VMess/Shadowsocks) or encryption (VLESS). */
    var method: String? = null,
    var flow: String? = null,
    var username: String? = null,

    var network: String? = null,
    var headerType: String? = null,
    var host: String? = null,
    /** Path, or the service name for grpc. */
    var path: String? = null,
    var mode: String? = null,

    var security: String? = null,
    var sni: String? = null,
    var alpn: String? = null,
    var fingerprint: String? = null,
    var insecure: Boolean? = null,
    var publicKey: String? = null,
    var shortId: String? = null,
    var spiderX: String? = null,
    var echConfigList: String? = null,
    /** SHA-256 (hex) of the server certificate to pin. */
    var pinnedCA256: String? = null,

    /** WireGuard / MASQUE private key. */
    var secretKey: String? = null,
    var preSharedKey: String? = null,
    var localAddress: String? = null,
    var reserved: String? = null,
    var mtu: Int? = null,

    var obfsPassword: String? = null,
    var portHopping: String? = null,

    /** MASQUE request headers, a JSON object of strings. */
    var headers: String? = null,
    var remoteDns: String? = null,
    var finalMask: String? = null,

    /** POLICYGROUP: the core's balancer strategy over the group's other profiles (leastPing, leastLoad, random, roundRobin). */
    var balancerStrategy: String? = null,
) {
    /** "host:port", with an IPv6 host in brackets. */
    fun getServerAddressAndPort(): String {
        val address = server.orEmpty()
        val host = if (address.contains(':') && !address.startsWith("[")) "[$address]" else address
        return "$host:${serverPort.orEmpty()}"
    }
}
