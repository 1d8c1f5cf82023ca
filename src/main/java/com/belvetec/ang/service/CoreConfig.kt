/*
 * Turns a stored profile and the settings store into the JSON text the core starts from. build
 * reads the profile, decides VPN mode, local DNS and fake DNS from the settings, then assembles
 * outbounds (one proxy, or numbered group members behind a balancer), inbounds, DNS and routing.
 * Helpers such as outbound, streamSettings and dns each return one JSON piece. Rules are collected
 * in one array that several steps append to, so the order of those steps sets their precedence,
 * and the balancer catch-all is appended last. Every setting is read through setting, bool or
 * list, where a blank stored string counts as unset.
 */
package com.belvetec.ang.service

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.JsonUtil
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the core's JSON config: the local inbounds, the profile's outbound (or a balancing
 * group's), DNS and routing, each as the connection settings ask.
 */
object CoreConfig {
    /**
     * Used when pref_socks_port is blank or not a number; when the HTTP inbound is on, it takes
     * the next port, so 10808 gives 10809.
     */
    const val DEFAULT_SOCKS_PORT = 10808
    /**
     * Fixed loopback port of the dns-in inbound, which is built only when local DNS is on.
     */
    const val LOCAL_DNS_PORT = 10853
    /**
     * Used for delay tests and observatory probes whenever pref_delay_test_url is blank.
     */
    const val DEFAULT_DELAY_TEST_URL = "https://www.gstatic.com/generate_204"
    /**
     * The upstream that dns-in forwards to, and the only remote DNS server when pref_remote_dns
     * lists none.
     */
    private const val DEFAULT_DNS = "1.1.1.1"

    /** Private and local ranges: what "bypass LAN" keeps out of the proxy. */
    val PRIVATE_IPV4 = listOf("10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16", "172.16.0.0/12", "192.168.0.0/16")
    /**
     * Joined to the IPv4 ranges only in the core's bypass-LAN direct rule; the VPN service leaves
     * only the IPv4 list out of its routes.
     */
    private val PRIVATE_IPV6 = listOf("::1/128", "fc00::/7", "fe80::/10")

    /** Protocols whose outbound can multiplex (mux). */
    private val MUX_TYPES = setOf(
        EConfigType.VMESS, EConfigType.VLESS, EConfigType.TROJAN, EConfigType.SHADOWSOCKS, EConfigType.SOCKS, EConfigType.HTTP
    )

    /** The config for the stored profile [guid], or null when there is no such profile. */
    fun build(guid: String): String? {
        // A guid with no stored profile gives null, and the service then does not start.
        val profile = MmkvManager.decodeServerConfig(guid) ?: return null
        // Any pref_mode other than "VPN" is proxy-only, which also turns off local DNS and,
        // through it, fake DNS, because each flag needs the one before it.
        val vpnMode = setting("pref_mode", "VPN") == "VPN"
        val localDns = vpnMode && bool("pref_local_dns_enabled")
        val fakeDns = localDns && bool("pref_fake_dns_enabled")
        val config = JSONObject().put("log", JSONObject().put("loglevel", setting("pref_core_loglevel", "warning")))
        val rules = JSONArray()
        val outbounds = JSONArray()

        // A group that balances routes everything to a balancer over the other profiles of its group.
        val members = if (profile.configType == EConfigType.POLICYGROUP) groupMembers(guid, profile) else listOf(profile)
        // A group with no usable members gives null, the same as a missing profile, so no balancer
        // is built over an empty set.
        if (members.isEmpty()) return null
        if (profile.configType == EConfigType.POLICYGROUP) {
            // Tags run proxy-1, proxy-2 and so on in member order; the selector's single entry
            // "proxy-" is a tag prefix that covers all of them.
            members.forEachIndexed { i, p -> outbounds.put(outbound(p, "proxy-${i + 1}")) }
            // A group with no strategy stored balances with "random", which needs no observatory.
            val strategy = profile.balancerStrategy ?: "random"
            val selector = JSONArray().put("proxy-")
            config.put("routing", JSONObject().put("balancers", JSONArray().put(
                JSONObject().put("tag", "balancer").put("selector", selector).put("strategy", JSONObject().put("type", strategy))
            )))
            // The pair is split into the config key ("observatory" or "burstObservatory") and its
            // object; strategies other than leastPing and leastLoad add nothing.
            observatory(strategy, selector)?.let { (key, value) -> config.put(key, value) }
        } else {
            // A single profile gets the plain tag "proxy", which the bypass and DNS rules never
            // name, so it only takes traffic that no rule sends elsewhere.
            outbounds.put(outbound(profile, "proxy"))
        }
        // Added only when the same preference makes outbound set dialerProxy to "fragment", so the
        // tag that dialerProxy names exists.
        if (bool("pref_fragment_enabled")) outbounds.put(fragmentOutbound())
        // Direct and block always come after the proxy outbounds; in this config format the first
        // outbound is the default for traffic that no rule matches.
        outbounds.put(direct()).put(JSONObject().put("tag", "block").put("protocol", "blackhole"))

        val inbounds = JSONArray()
        // The HEV tunnel defaults to on, but only in VPN mode; in proxy mode only
        // pref_enable_local_proxy decides whether the SOCKS inbound exists.
        val useHev = vpnMode && bool("pref_use_hev_tunnel_v2", true)
        // The same rule as the settings screen's: the local SOCKS port serves the user or the HEV tunnel.
        if (bool("pref_enable_local_proxy", true) || useHev) {
            // The port is picked once and reused for SOCKS, HTTP (port + 1) and hevTunnel, so a
            // dynamic port stays the same across all three.
            val port = socksPort()
            inbounds.put(socksInbound(port, fakeDns))
            if (bool("pref_append_http_proxy")) {
                // The HTTP inbound follows the same sharing setting as SOCKS for its listen
                // address.
                inbounds.put(JSONObject().put("tag", "http").put("listen", listenAddress()).put("port", port + 1).put("protocol", "http"))
            }
            // The device's tun engine (HEV) is no part of this core; it gets its settings here as they are.
            if (useHev) {
                // putOpt leaves readWriteTimeout out when the setting is blank or not an integer.
                config.put(
                    "hevTunnel", JSONObject().put("socksPort", port)
                        .put("logLevel", setting("pref_hev_tunnel_loglevel", "warn"))
                        .putOpt("readWriteTimeout", setting("pref_hev_tunnel_rw_timeout_v2")?.toIntOrNull())
                )
            }
        }
        // dns-in listens on loopback only and forwards every query to DEFAULT_DNS on port 53; the
        // rule below hands it to the dns outbound.
        if (localDns) {
            inbounds.put(
                JSONObject().put("tag", "dns-in").put("listen", "127.0.0.1").put("port", LOCAL_DNS_PORT)
                    .put("protocol", "dokodemo-door")
                    .put("settings", JSONObject().put("address", DEFAULT_DNS).put("port", 53).put("network", "tcp,udp"))
            )
            // This rule goes in before the bypass and domestic-DNS rules, so DNS traffic from
            // dns-in is matched first.
            outbounds.put(JSONObject().put("tag", "dns-out").put("protocol", "dns"))
            rules.put(JSONObject().put("inboundTag", JSONArray().put("dns-in")).put("outboundTag", "dns-out"))
        }
        if (fakeDns) {
            // Only reachable in VPN mode with local DNS on, since fakeDns depends on both.
            config.put("fakedns", JSONArray().put(JSONObject().put("ipPool", "198.18.0.0/15").put("poolSize", 65535)))
        }
        // Bypass LAN defaults to "1"; any other value, or proxy mode, sends private addresses
        // through the proxy like the rest.
        if (vpnMode && setting("pref_vpn_bypass_lan", "1") == "1") {
            rules.put(JSONObject().put("ip", JSONArray(PRIVATE_IPV4 + PRIVATE_IPV6)).put("outboundTag", "direct"))
        }

        // dns may append a direct rule for domestic DNS IPs, so it runs before the balancer
        // catch-all is added.
        config.put("dns", dns(members, fakeDns, rules))
        // For a group, routing already exists with its balancer; otherwise an empty one is created
        // here.
        val routing = config.optJSONObject("routing") ?: JSONObject().also { config.put("routing", it) }
        // Last, after the rules that pick out some traffic: the rest goes to the balancer.
        if (routing.has("balancers")) rules.put(JSONObject().put("network", "tcp,udp").put("balancerTag", "balancer"))
        // The rules array is placed last so that it holds every rule appended above.
        routing.put("domainStrategy", "AsIs").put("rules", rules)
        // Indented with two spaces; inboundPort can later parse this text back.
        return config.put("inbounds", inbounds).put("outbounds", outbounds).toString(2)
    }

    /** The port of the inbound [tag] in [config], or null when it has none. */
    fun inboundPort(config: String, tag: String): Int? {
        // getJSONArray throws when the config has no inbounds array, so this only suits configs
        // that build produced.
        val inbounds = JSONObject(config).getJSONArray("inbounds")
        // The first inbound with a matching tag wins; for "http" this gives the SOCKS port + 1
        // when pref_append_http_proxy was on, and null otherwise.
        return (0 until inbounds.length()).map(inbounds::getJSONObject).firstOrNull { it.optString("tag") == tag }?.getInt("port")
    }

    /** The URL that delay tests and the observatory probe. */
    fun delayTestUrl(): String = setting("pref_delay_test_url", DEFAULT_DELAY_TEST_URL)

    /** A free port when pref_dynamic_socks_port is on, else the stored one. */
    private fun socksPort(): Int = if (bool("pref_dynamic_socks_port")) {
        // Binding port 0 makes the system choose a free port; the socket is closed before return,
        // so only the number is kept.
        ServerSocket(0).use { it.localPort }
    } else {
        // A stored port that is not a number falls back to DEFAULT_SOCKS_PORT.
        setting("pref_socks_port")?.toIntOrNull() ?: DEFAULT_SOCKS_PORT
    }

    private fun listenAddress() = if (bool("pref_proxy_sharing_enabled")) "0.0.0.0" else "127.0.0.1"

    private fun socksInbound(port: Int, fakeDns: Boolean): JSONObject {
        // A blank username means no authentication; with a username set, a missing password is
        // sent as an empty string.
        val user = setting("pref_socks_username")
        val settings = JSONObject().put("udp", bool("pref_socks_enable_udp", true))
        if (user == null) {
            settings.put("auth", "noauth")
        } else {
            settings.put("auth", "password").put(
                "accounts",
                JSONArray().put(JSONObject().put("user", user).put("pass", setting("pref_socks_password").orEmpty()))
            )
        }
        // Sniffing takes the destination from HTTP and TLS headers, plus fake DNS answers when
        // fake DNS is on.
        val destOverride = JSONArray(listOf("http", "tls"))
        if (fakeDns) destOverride.put("fakedns")
        return JSONObject()
            .put("tag", "socks")
            .put("listen", listenAddress())
            .put("port", port)
            .put("protocol", "socks")
            .put("settings", settings)
            .put(
                "sniffing", JSONObject()
                    .put("enabled", bool("pref_sniffing_enabled", true))
                    .put("destOverride", destOverride)
                    .put("routeOnly", bool("pref_route_only_enabled"))
            )
    }

    /** The profiles a POLICYGROUP balances: the others of its own group that are plain proxies. */
    private fun groupMembers(guid: String, group: ProfileItem): List<ProfileItem> =
        MmkvManager.decodeServerList(group.subscriptionId).filter { it != guid }
            .mapNotNull(MmkvManager::decodeServerConfig).filter { !it.configType.isComplexType() }

    /** The observatory that a balancer [strategy] reads, as its config key and value; null when it reads none. */
    private fun observatory(strategy: String, selector: JSONArray): Pair<String, JSONObject>? = when (strategy) {
        "leastPing" -> "observatory" to JSONObject().put("subjectSelector", selector)
            .put("probeUrl", delayTestUrl())
            .put("probeInterval", setting("pref_observatory_least_ping_interval", "3m"))
        "leastLoad" -> "burstObservatory" to JSONObject().put("subjectSelector", selector).put(
            "pingConfig", JSONObject()
                .put("destination", delayTestUrl())
                .put("interval", setting("pref_observatory_least_load_interval", "5m"))
                .put("sampling", setting("pref_observatory_least_load_sampling", "2").toIntOrNull() ?: 2)
                .put("timeout", setting("pref_observatory_least_load_timeout", "30s"))
                .put("httpMethod", setting("pref_observatory_least_load_method", "HEAD"))
        )
        else -> null
    }

    /**
     * Direct traffic resolves domains normally unless pref_prefer_ipv6 is on, which asks for IPv6
     * before IPv4.
     */
    private fun direct(): JSONObject {
        val direct = JSONObject().put("tag", "direct").put("protocol", "freedom")
        if (bool("pref_prefer_ipv6")) direct.put("settings", JSONObject().put("domainStrategy", "UseIPv6v4"))
        return direct
    }

    /** The freedom outbound that splits the proxy's first packets; the proxy dials through it. */
    private fun fragmentOutbound() = JSONObject().put("tag", "fragment").put("protocol", "freedom").put(
        "settings", JSONObject().put(
            "fragment", JSONObject()
                .put("packets", setting("pref_fragment_packets", "tlshello"))
                .put("length", setting("pref_fragment_length", "50-100"))
                .put("interval", setting("pref_fragment_interval", "10-20"))
                .put("maxSplit", setting("pref_fragment_maxsplit", "10"))
        )
    )

    /**
     * Servers are listed in order: fakedns (when on), then the remote servers, then one entry per
     * domestic server limited to the proxy servers' own domain names.
     */
    private fun dns(members: List<ProfileItem>, fakeDns: Boolean, rules: JSONArray): JSONObject {
        val servers = JSONArray()
        if (fakeDns) servers.put("fakedns")
        // An empty pref_remote_dns falls back to DEFAULT_DNS alone.
        list("pref_remote_dns").ifEmpty { listOf(DEFAULT_DNS) }.forEach { servers.put(it) }
        // The domestic servers resolve the proxy servers' own names, and are asked directly.
        val serverNames = members.mapNotNull { it.server }.filter { !isIpAddress(it) }.map { "full:$it" }
        // With no domestic servers, the proxy server names are resolved by the remote servers
        // listed above.
        val domestic = list("pref_domestic_dns")
        domestic.forEach { address ->
            servers.put(JSONObject().put("address", address).put("domains", JSONArray(serverNames)).put("skipFallback", true))
        }
        domestic.filter(::isIpAddress).takeIf { it.isNotEmpty() }?.let {
            rules.put(JSONObject().put("ip", JSONArray(it)).put("port", "53").put("outboundTag", "direct"))
        }
        // "domain:address" entries, split at the first colon so that IPv6 addresses stay whole.
        val hosts = JSONObject()
        // "a.test: ::1" maps a.test to ::1; entries without a colon are dropped, and a repeated
        // domain keeps its last address.
        list("pref_dns_hosts").filter { it.contains(':') }.forEach { hosts.put(it.substringBefore(':').trim(), it.substringAfter(':').trim()) }
        return JSONObject().put("servers", servers).put("hosts", hosts)
            .put("enableParallelQuery", bool("pref_dns_parallel_query"))
            .put("serveStale", bool("pref_dns_serve_stale"))
    }

    /**
     * Builds one outbound in three layers: protocol settings chosen by type, then the transport
     * and TLS from streamSettings with sockopt added, then mux when allowed.
     */
    private fun outbound(p: ProfileItem, tag: String): JSONObject {
        // A missing or non-numeric port becomes 0 rather than failing the build.
        val port = p.serverPort?.toIntOrNull() ?: 0
        fun server(extra: JSONObject) = JSONObject().put(
            "servers", JSONArray().put(extra.put("address", p.server).put("port", port))
        )
        fun vnext(user: JSONObject) = JSONObject().put(
            "vnext", JSONArray().put(
                JSONObject().put("address", p.server).put("port", port).put("users", JSONArray().put(user))
            )
        )
        // Only SOCKS and HTTP use this; without a username the users key is left out.
        val users = p.username?.let { JSONArray().put(JSONObject().put("user", it).put("pass", p.password.orEmpty())) }
        val settings = when (p.configType) {
            // VMess and VLESS take the user id from the password field; the method falls back to
            // "auto" and "none".
            EConfigType.VMESS -> vnext(JSONObject().put("id", p.password).put("security", p.method ?: "auto"))
            EConfigType.VLESS -> vnext(
                JSONObject().put("id", p.password).put("encryption", p.method ?: "none").putOpt("flow", p.flow)
            )
            // Shadowsocks sends method and password as stored, with no default method.
            EConfigType.SHADOWSOCKS -> server(JSONObject().put("method", p.method).put("password", p.password))
            EConfigType.TROJAN, EConfigType.HYSTERIA2 -> server(JSONObject().put("password", p.password))
            // putOpt omits users when there is no username, leaving the server without
            // credentials.
            EConfigType.SOCKS, EConfigType.HTTP -> server(JSONObject().putOpt("users", users))
            // WireGuard peers take the endpoint as address and port from the profile; reserved
            // keeps only the numeric entries of its comma list.
            EConfigType.WIREGUARD -> JSONObject()
                .put("secretKey", p.secretKey)
                .put("address", JSONArray(splitList(p.localAddress.orEmpty())))
                .put(
                    "peers", JSONArray().put(
                        JSONObject().put("publicKey", p.publicKey).putOpt("preSharedKey", p.preSharedKey)
                            .put("endpoint", p.getServerAddressAndPort())
                    )
                )
                .putOpt("mtu", p.mtu)
                .putOpt("reserved", p.reserved?.let { r -> JSONArray(splitList(r).mapNotNull { it.toIntOrNull() }) })
            // Types without a share link carry their own fields; the core gets them as stored.
            else -> JSONObject(JsonUtil.toJson(p))
        }
        // The protocol is the enum name in lower case, so HYSTERIA2 becomes "hysteria2".
        val outbound = JSONObject()
            .put("tag", tag)
            .put("protocol", p.configType.name.lowercase())
            .put("settings", settings)
        // WireGuard gets no transport settings; at most a sockopt is added below.
        val stream = if (p.configType == EConfigType.WIREGUARD) JSONObject() else streamSettings(p)
        val sockopt = JSONObject()
        // Same preference that adds the fragment outbound in build, so the dialer tag always
        // resolves.
        if (bool("pref_fragment_enabled")) sockopt.put("dialerProxy", "fragment")
        // How the proxy server's own name resolves: "0" as is, "1" both families, "2" IPv4, "3" IPv6.
        when (setting("pref_outbound_domain_resolve_method", "1")) {
            "1" -> sockopt.put("domainStrategy", if (bool("pref_prefer_ipv6")) "UseIPv6v4" else "UseIPv4v6")
            "2" -> sockopt.put("domainStrategy", "UseIPv4")
            "3" -> sockopt.put("domainStrategy", "UseIPv6")
        }
        // Empty sockopt and stream objects are left out, so a WireGuard outbound with resolve
        // method "0" and no fragment has no streamSettings.
        if (sockopt.length() > 0) stream.put("sockopt", sockopt)
        if (stream.length() > 0) outbound.put("streamSettings", stream)
        // Mux needs the preference, a type in MUX_TYPES and an empty flow, so a VLESS profile with
        // a flow never gets mux.
        if (bool("pref_mux_enabled") && p.configType in MUX_TYPES && p.flow.isNullOrEmpty()) {
            // Both concurrencies default to 8 when blank or not a number; "-1" stays -1 and drops
            // the QUIC choice below.
            val xudp = setting("pref_mux_xudp_concurrency", "8").toIntOrNull() ?: 8
            val mux = JSONObject().put("enabled", true)
                .put("concurrency", setting("pref_mux_concurrency", "8").toIntOrNull() ?: 8)
                .put("xudpConcurrency", xudp)
            // A negative xudp concurrency turns xudp off, and with it the choice for QUIC.
            if (xudp >= 0) mux.put("xudpProxyUDP443", setting("pref_mux_xudp_quic", "reject"))
            // Only set when the conditions above hold; otherwise the outbound has no mux key.
            outbound.put("mux", mux)
        }
        return outbound
    }

    private fun streamSettings(p: ProfileItem): JSONObject {
        // With no stored network, Hysteria2 uses "hysteria" and every other type "tcp".
        val network = p.network ?: if (p.configType == EConfigType.HYSTERIA2) "hysteria" else "tcp"
        val stream = JSONObject().put("network", network)
        // gRPC reuses the path as serviceName, and multiMode is true only for mode "multi".
        val transport = if (network == "grpc") {
            JSONObject().putOpt("serviceName", p.path).put("multiMode", p.mode == "multi")
        } else {
            // putOpt skips null fields, so only what the profile stores appears in the transport
            // object.
            JSONObject().putOpt("path", p.path).putOpt("host", p.host).putOpt("mode", p.mode)
                .putOpt("header", p.headerType?.let { JSONObject().put("type", it) })
                .putOpt("udphop", p.portHopping?.takeIf { p.configType == EConfigType.HYSTERIA2 }?.let {
                    // Port hopping applies only to Hysteria2; its interval defaults to 30 when
                    // blank or not a number.
                    JSONObject().put("port", it)
                        .put("interval", setting("pref_hysteria_port_hopping_interval", "30").toIntOrNull() ?: 30)
                })
        }
        // The key follows the network name, so "ws" gives "wsSettings".
        stream.put("${network}Settings", transport)
        // An empty or "none" security returns the transport alone, with no TLS block.
        val security = p.security?.takeIf { it.isNotEmpty() && it != "none" } ?: return stream
        // The SNI falls back to the host when the profile has none; allowInsecure is false unless
        // insecure is exactly true.
        val sec = JSONObject()
            .putOpt("serverName", p.sni ?: p.host)
            .putOpt("fingerprint", p.fingerprint)
            .put("allowInsecure", p.insecure == true)
            .putOpt("alpn", p.alpn?.let { JSONArray(splitList(it)) })
            .putOpt("publicKey", p.publicKey)
            .putOpt("shortId", p.shortId)
            .putOpt("spiderX", p.spiderX)
        // The settings key follows the security name, so "reality" gives "realitySettings".
        return stream.put("security", security).put("${security}Settings", sec)
    }

    /**
     * A blank stored value counts as unset, so callers fall back to their defaults.
     */
    fun setting(key: String): String? = MmkvManager.decodeSettingsString(key)?.takeIf { it.isNotBlank() }

    /** The stored value of [key], or the settings row's [default] when none was entered. */
    private fun setting(key: String, default: String): String = setting(key) ?: default

    /**
     * A preference never stored reads as false unless the caller passes another default.
     */
    private fun bool(key: String, default: Boolean = false) = MmkvManager.decodeSettingsBool(key, default)

    /**
     * An unset or blank key gives an empty list.
     */
    private fun list(key: String) = splitList(setting(key).orEmpty())

    private fun isIpAddress(text: String) = text.matches(Regex("[0-9.]+|[0-9a-fA-F.]*:[0-9a-fA-F:.]*"))

    /**
     * "a, ,b," gives [a, b]: entries are trimmed and empty ones dropped.
     */
    fun splitList(text: String): List<String> = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
