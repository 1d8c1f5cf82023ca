package com.belvetec.ang.enums

/**
 * Protocol / kind of a profile. [protocolScheme] is the share-link scheme; types without one
 * have no share link (see isComplexType).
 */
enum class EConfigType(val protocolScheme: String) {
    VMESS("vmess://"),
    CUSTOM(""),
    SHADOWSOCKS("ss://"),
    SOCKS("socks://"),
    VLESS("vless://"),
    TROJAN("trojan://"),
    WIREGUARD("wireguard://"),
    HYSTERIA2("hysteria2://"),
    HTTP("http://"),
    POLICYGROUP(""),
    PROXYCHAIN(""),
    MASQUE(""),
}
