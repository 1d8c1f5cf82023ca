/*
 * Turns share links into stored profiles and stored profiles back into links. importBatchConfig
 * splits the text into lines and passes each to parseLink. parseLink picks the type from the
 * scheme and hands VMess to parseVmess and every other type to parseUri. Every parsed profile is
 * saved through MmkvManager with a new guid. shareConfig reads a profile from MmkvManager and
 * writes it in the same link forms, so an exported link can be imported again.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.Utils
import com.google.gson.JsonObject

/** Share links: import (one or many, plain or base64) into MMKV, and export a profile back. */
object AngConfigManager {

    /**
     * Imports the share links in [server] (one a line, or base64 of such lines) into the group
     * [subid]. Without [append] the group's old servers are replaced once something was parsed.
     * With no [subid], subscription URLs (https, or http with a path) are added as subscriptions.
     * Returns the number of imported servers and of added subscriptions.
     */
    fun importBatchConfig(server: String?, subid: String, append: Boolean): Pair<Int, Int> {
        if (server.isNullOrBlank()) return 0 to 0
        var lines = server.lines().map { it.trim() }.filter { it.isNotEmpty() }
        var profiles = lines.mapNotNull { parseLink(it) }
        // Base64 decoding is tried only when no line parsed and no line is a subscription URL, so
        // a plain list of subscription URLs is never decoded.
        if (profiles.isEmpty() && lines.none { isSubscriptionUrl(it) }) {
            lines = Utils.decode(server).lines().map { it.trim() }.filter { it.isNotEmpty() }
            profiles = lines.mapNotNull { parseLink(it) }
        }
        if (profiles.isNotEmpty()) {
            // The group is cleared only once at least one profile parsed, so input that fails to
            // parse leaves the old servers in place.
            if (!append) MmkvManager.removeServerViaSubid(subid)
            profiles.forEach {
                it.subscriptionId = subid
                // The blank guid makes encodeServerConfig create a new guid, so importing the same
                // link twice stores two servers.
                MmkvManager.encodeServerConfig("", it)
            }
        }
        var subCount = 0
        if (subid.isEmpty()) {
            lines.filter { isSubscriptionUrl(it) }.forEach { url ->
                MmkvManager.encodeSubscription("", SubscriptionItem(remarks = url.substringAfter("://").substringBefore('/'), url = url))
                subCount++
            }
        }
        return profiles.size to subCount
    }

    private fun isSubscriptionUrl(line: String): Boolean =
        line.startsWith("https://", true) ||
            (line.startsWith("http://", true) && line.substringAfter("://").trimEnd('/').contains('/'))

    /** Parses one share link; null when it is no link of a known type. */
    fun parseLink(link: String): ProfileItem? = runCatching {
        val type = EConfigType.entries.firstOrNull {
            !it.isComplexType() && link.startsWith(it.protocolScheme, true)
        } ?: if (link.startsWith("hy2://", true)) EConfigType.HYSTERIA2 else return null
        if (type == EConfigType.HTTP && isSubscriptionUrl(link)) return null
        if (type == EConfigType.VMESS) parseVmess(link) else parseUri(type, link)
    }.getOrNull()

    private fun parseVmess(link: String): ProfileItem? {
        val json = JsonUtil.fromJson(Utils.decode(link.substringAfter("://")), JsonObject::class.java) ?: return null
        // A value counts only when it is a non-empty JSON primitive, so "" and nested objects read
        // as absent.
        fun str(key: String) = json.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotEmpty() }
        return ProfileItem(
            configType = EConfigType.VMESS,
            remarks = str("ps").orEmpty(),
            server = str("add") ?: return null,
            serverPort = str("port")?.takeIf { it.toIntOrNull() in 1..65535 } ?: return null,
            password = str("id") ?: return null,
            method = str("scy") ?: "auto",
            network = str("net") ?: "tcp",
            headerType = str("type"),
            host = str("host"),
            path = str("path"),
            security = str("tls"),
            sni = str("sni"),
            alpn = str("alpn"),
            fingerprint = str("fp"),
        )
    }

    /** scheme://userinfo@host:port?query#remarks */
    private fun parseUri(type: EConfigType, link: String): ProfileItem? {
        var rest = link.substringAfter("://")
        val remarks = Utils.urlDecode(rest.substringAfter('#', ""))
        rest = rest.substringBefore('#')
        val query = rest.substringAfter('?', "").split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to Utils.urlDecode(it.substringAfter('=')) }
        rest = rest.substringBefore('?').trimEnd('/')
        // The last '@' splits the user info from the host, so a user info that contains '@' stays
        // whole. With no '@' the whole rest is host:port.
        var userInfo = if (rest.contains('@')) Utils.urlDecode(rest.substringBeforeLast('@')).ifEmpty { null } else null
        var hostPort = rest.substringAfterLast('@')
        if (type == EConfigType.SHADOWSOCKS && userInfo == null) {
            // Legacy form: the whole "method:password@host:port" is base64.
            val decoded = Utils.decode(hostPort)
            userInfo = decoded.substringBeforeLast('@')
            hostPort = decoded.substringAfterLast('@')
        }
        // The last ':' splits the port, so "[::1]:443" gives port 443 and host "::1" once the
        // brackets are removed. Without any ':' the port is empty and the link is rejected.
        val port = hostPort.substringAfterLast(':', "")
        val host = hostPort.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
        if (host.isEmpty() || port.toIntOrNull() !in 1..65535) return null
        val profile = ProfileItem(configType = type, remarks = remarks, server = host, serverPort = port)
        fun q(key: String) = query[key]?.takeIf { it.isNotEmpty() }
        when (type) {
            EConfigType.SHADOWSOCKS, EConfigType.SOCKS, EConfigType.HTTP -> {
                // "user:pass" may itself be base64.
                val plain = userInfo?.let { if (it.contains(':')) it else Utils.decode(it) }
                if (plain != null) {
                    if (!plain.contains(':')) return null
                    if (type == EConfigType.SHADOWSOCKS) profile.method = plain.substringBefore(':')
                    else profile.username = plain.substringBefore(':')
                    profile.password = plain.substringAfter(':')
                } else if (type == EConfigType.SHADOWSOCKS) return null
            }
            EConfigType.WIREGUARD -> {
                profile.secretKey = userInfo ?: return null
                profile.publicKey = q("publickey")
                profile.preSharedKey = q("presharedkey")
                profile.localAddress = q("address")
                profile.reserved = q("reserved")
                profile.mtu = q("mtu")?.toIntOrNull()
            }
            else -> {
                profile.password = userInfo ?: return null
                // The remaining types (VLESS, Trojan, Hysteria2) must carry a password. Only VLESS
                // keeps an encryption, defaulting to "none".
                profile.method = if (type == EConfigType.VLESS) q("encryption") ?: "none" else null
                profile.flow = q("flow")
                // Without a "type" the network is "tcp", except for Hysteria2, which gets none.
                profile.network = q("type") ?: if (type == EConfigType.HYSTERIA2) null else "tcp"
                profile.headerType = q("headerType")
                profile.host = q("host")
                profile.path = q("path") ?: q("serviceName")
                profile.mode = q("mode")
                // Without a "security" Trojan and Hysteria2 default to "tls" but VLESS gets none.
                profile.security = q("security") ?: if (type == EConfigType.VLESS) null else "tls"
                profile.sni = q("sni") ?: q("peer")
                profile.alpn = q("alpn")
                profile.fingerprint = q("fp")
                // "1" or "true" give true, other values false, and absence leaves null.
                profile.insecure = (q("insecure") ?: q("allowInsecure"))?.let { it == "1" || it == "true" }
                profile.publicKey = q("pbk")
                profile.shortId = q("sid")
                profile.spiderX = q("spx")
                profile.obfsPassword = q("obfs-password")
                profile.portHopping = q("mport")
            }
        }
        return profile
    }

    /** The share link of a stored profile; null when missing or of a type without links. */
    fun shareConfig(guid: String): String? {
        val p = MmkvManager.decodeServerConfig(guid) ?: return null
        // Types with an empty scheme have no link form.
        if (p.configType.isComplexType()) return null
        if (p.configType == EConfigType.VMESS) {
            // Every field is written as a string, with null as "", which parseVmess reads back as
            // absent.
            val json = JsonObject().apply {
                addProperty("v", "2")
                listOf(
                    "ps" to p.remarks, "add" to p.server, "port" to p.serverPort, "id" to p.password,
                    "scy" to p.method, "net" to p.network, "type" to p.headerType, "host" to p.host,
                    "path" to p.path, "tls" to p.security, "sni" to p.sni, "alpn" to p.alpn, "fp" to p.fingerprint,
                ).forEach { (k, v) -> addProperty(k, v.orEmpty()) }
            }
            return p.configType.protocolScheme + Utils.encode(json.toString())
        }
        val userInfo = when (p.configType) {
            // The user info is base64 of "method:password", which parseUri decodes because base64
            // output has no ':'.
            EConfigType.SHADOWSOCKS -> Utils.encode("${p.method}:${p.password}")
            EConfigType.SOCKS, EConfigType.HTTP ->
                if (p.password.isNullOrEmpty()) null else Utils.encode("${p.username.orEmpty()}:${p.password}")
            EConfigType.WIREGUARD -> Utils.urlEncode(p.secretKey.orEmpty())
            else -> Utils.urlEncode(p.password.orEmpty())
        }
        val params = when (p.configType) {
            EConfigType.SHADOWSOCKS, EConfigType.SOCKS, EConfigType.HTTP -> emptyList()
            EConfigType.WIREGUARD -> listOf(
                "publickey" to p.publicKey, "presharedkey" to p.preSharedKey, "address" to p.localAddress,
                "reserved" to p.reserved, "mtu" to p.mtu?.toString(),
            )
            else -> listOf(
                "encryption" to p.method, "flow" to p.flow, "type" to p.network, "headerType" to p.headerType,
                "host" to p.host, "path" to p.path, "mode" to p.mode, "security" to p.security, "sni" to p.sni,
                "alpn" to p.alpn, "fp" to p.fingerprint, "insecure" to p.insecure?.let { if (it) "1" else "0" },
                "pbk" to p.publicKey, "sid" to p.shortId, "spx" to p.spiderX,
                "obfs-password" to p.obfsPassword, "mport" to p.portHopping,
            )
        }.filter { !it.second.isNullOrEmpty() }
        // Empty and null values are already filtered out, so the !! cannot fail.
        val query = if (params.isEmpty()) "" else params.joinToString("&", "?") { "${it.first}=${Utils.urlEncode(it.second!!)}" }
        // The result is scheme, optional "userinfo@", host:port (IPv6 in brackets), query and
        // "#remarks". The '#' is written even when the remarks are empty.
        return p.configType.protocolScheme + (userInfo?.let { "$it@" } ?: "") +
            p.getServerAddressAndPort() + query + "#" + Utils.urlEncode(p.remarks)
    }
}
