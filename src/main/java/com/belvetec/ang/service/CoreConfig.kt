package com.belvetec.ang.service

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.JsonUtil
import org.json.JSONArray
import org.json.JSONObject

/** Builds the core's JSON config: a local SOCKS inbound and the profile's outbound. */
object CoreConfig {
    const val DEFAULT_SOCKS_PORT = 10808
    private const val DEFAULT_DNS = "1.1.1.1"

    /** The config for the stored profile [guid], or null when there is no such profile. */
    fun build(guid: String): String? {
        val profile = MmkvManager.decodeServerConfig(guid) ?: return null
        val remoteDns = setting("pref_remote_dns")?.let(::splitList).orEmpty().ifEmpty { listOf(DEFAULT_DNS) }
        return JSONObject()
            .put("log", JSONObject().put("loglevel", setting("pref_core_loglevel") ?: "warning"))
            .put("inbounds", JSONArray().put(socksInbound()))
            .put(
                "outbounds", JSONArray()
                    .put(outbound(profile))
                    .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
                    .put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
            )
            .put("dns", JSONObject().put("servers", JSONArray(remoteDns)))
            .toString(2)
    }

    fun socksPort(): Int = setting("pref_socks_port")?.toIntOrNull() ?: DEFAULT_SOCKS_PORT

    private fun socksInbound(): JSONObject {
        val user = setting("pref_socks_username")
        val settings = JSONObject().put("udp", MmkvManager.decodeSettingsBool("pref_socks_enable_udp", true))
        if (user == null) {
            settings.put("auth", "noauth")
        } else {
            settings.put("auth", "password").put(
                "accounts",
                JSONArray().put(JSONObject().put("user", user).put("pass", setting("pref_socks_password").orEmpty()))
            )
        }
        return JSONObject()
            .put("tag", "socks")
            .put("listen", if (MmkvManager.decodeSettingsBool("pref_proxy_sharing_enabled")) "0.0.0.0" else "127.0.0.1")
            .put("port", socksPort())
            .put("protocol", "socks")
            .put("settings", settings)
            .put(
                "sniffing", JSONObject()
                    .put("enabled", MmkvManager.decodeSettingsBool("pref_sniffing_enabled", true))
                    .put("destOverride", JSONArray(listOf("http", "tls")))
                    .put("routeOnly", MmkvManager.decodeSettingsBool("pref_route_only_enabled"))
            )
    }

    private fun outbound(p: ProfileItem): JSONObject {
        val port = p.serverPort?.toIntOrNull() ?: 0
        fun server(extra: JSONObject) = JSONObject().put(
            "servers", JSONArray().put(extra.put("address", p.server).put("port", port))
        )
        fun vnext(user: JSONObject) = JSONObject().put(
            "vnext", JSONArray().put(
                JSONObject().put("address", p.server).put("port", port).put("users", JSONArray().put(user))
            )
        )
        val users = p.username?.let { JSONArray().put(JSONObject().put("user", it).put("pass", p.password.orEmpty())) }
        val settings = when (p.configType) {
            EConfigType.VMESS -> vnext(JSONObject().put("id", p.password).put("security", p.method ?: "auto"))
            EConfigType.VLESS -> vnext(
                JSONObject().put("id", p.password).put("encryption", p.method ?: "none").putOpt("flow", p.flow)
            )
            EConfigType.SHADOWSOCKS -> server(JSONObject().put("method", p.method).put("password", p.password))
            EConfigType.TROJAN, EConfigType.HYSTERIA2 -> server(JSONObject().put("password", p.password))
            EConfigType.SOCKS, EConfigType.HTTP -> server(JSONObject().putOpt("users", users))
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
        val outbound = JSONObject()
            .put("tag", "proxy")
            .put("protocol", p.configType.name.lowercase())
            .put("settings", settings)
        if (p.configType != EConfigType.WIREGUARD) outbound.put("streamSettings", streamSettings(p))
        return outbound
    }

    private fun streamSettings(p: ProfileItem): JSONObject {
        val network = p.network ?: "tcp"
        val stream = JSONObject().put("network", network)
        val transport = if (network == "grpc") {
            JSONObject().putOpt("serviceName", p.path).put("multiMode", p.mode == "multi")
        } else {
            JSONObject().putOpt("path", p.path).putOpt("host", p.host).putOpt("mode", p.mode)
                .putOpt("header", p.headerType?.let { JSONObject().put("type", it) })
        }
        stream.put("${network}Settings", transport)
        val security = p.security?.takeIf { it.isNotEmpty() && it != "none" } ?: return stream
        val sec = JSONObject()
            .putOpt("serverName", p.sni ?: p.host)
            .putOpt("fingerprint", p.fingerprint)
            .put("allowInsecure", p.insecure == true)
            .putOpt("alpn", p.alpn?.let { JSONArray(splitList(it)) })
            .putOpt("publicKey", p.publicKey)
            .putOpt("shortId", p.shortId)
            .putOpt("spiderX", p.spiderX)
        return stream.put("security", security).put("${security}Settings", sec)
    }

    fun setting(key: String): String? = MmkvManager.decodeSettingsString(key)?.takeIf { it.isNotBlank() }

    fun splitList(text: String): List<String> = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
