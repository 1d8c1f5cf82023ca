package com.belvetec.ang.handler

import com.belvetec.ang.enums.EConfigType
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The import rules of share links (AngConfigManager.importBatchConfig) behind the main screen's import. */
@RunWith(RobolectricTestRunner::class)
class AngConfigManagerTest {
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    private fun profiles(subid: String = "") = MmkvManager.decodeServerList(subid).map { MmkvManager.decodeServerConfig(it)!! }
    private fun remarks(subid: String = "") = profiles(subid).map { it.remarks }

    @Test
    fun eachLinkTypeParsesIntoTheProfileFields() {
        val vmess = """{"v":"2","ps":"Vm","add":"v.example.com","port":443,"id":"id-1","net":"ws","host":"h.example.com","path":"/w","tls":"tls"}"""
        val links = listOf(
            "vmess://" + b64(vmess),
            "ss://" + Base64.getUrlEncoder().withoutPadding().encodeToString("chacha20-ietf-poly1305:p@ss:w".toByteArray()) + "@[2001:db8::1]:8388#S%20S",
            "ss://" + b64("aes-128-gcm:pw@l.example.com:8389") + "#Legacy",
            "vless://id-2@vl.example.com:443/?flow=xtls-rprx-vision&security=reality&sni=s.example.com&fp=chrome&pbk=K%2B1=&sid=ab&type=grpc&serviceName=svc#VL",
            "trojan://pw@tr.example.com:8443?type=ws&path=%2Fp%3Fed%3D1#TR",
            "socks://" + b64("user:pass") + "@so.example.com:1080#SO",
            "http://user:pass@ht.example.com:8080#HT",
            "wireguard://sec%2Bkey%3D@wg.example.com:51820?publickey=pub&address=10.0.0.2%2F32&mtu=1420#WG",
            "hy2://auth@hy.example.com:443?sni=hs.example.com&obfs-password=ob&insecure=1#HY",
        )
        assertEquals(links.size to 0, AngConfigManager.importBatchConfig(links.joinToString("\r\n"), "", true))
        val byName = profiles().associateBy { it.remarks }
        fun check(name: String, vararg expected: Any?, fields: (com.belvetec.ang.dto.entities.ProfileItem) -> List<Any?>) =
            assertEquals(name, expected.toList(), fields(byName.getValue(name)))
        check("Vm", EConfigType.VMESS, "v.example.com", "443", "id-1", "auto", "ws", "h.example.com", "/w", "tls") {
            listOf(it.configType, it.server, it.serverPort, it.password, it.method, it.network, it.host, it.path, it.security)
        }
        check("S S", EConfigType.SHADOWSOCKS, "2001:db8::1", "8388", "chacha20-ietf-poly1305", "p@ss:w", "[2001:db8::1]:8388") {
            listOf(it.configType, it.server, it.serverPort, it.method, it.password, it.getServerAddressAndPort())
        }
        check("Legacy", "l.example.com", "8389", "aes-128-gcm", "pw") { listOf(it.server, it.serverPort, it.method, it.password) }
        check("VL", EConfigType.VLESS, "vl.example.com", "443", "id-2", "none", "xtls-rprx-vision", "reality", "s.example.com", "chrome", "K+1=", "ab", "grpc", "svc") {
            listOf(it.configType, it.server, it.serverPort, it.password, it.method, it.flow, it.security, it.sni, it.fingerprint, it.publicKey, it.shortId, it.network, it.path)
        }
        check("TR", EConfigType.TROJAN, "pw", "tls", "ws", "/p?ed=1") { listOf(it.configType, it.password, it.security, it.network, it.path) }
        check("SO", EConfigType.SOCKS, "so.example.com", "1080", "user", "pass") { listOf(it.configType, it.server, it.serverPort, it.username, it.password) }
        check("HT", EConfigType.HTTP, "ht.example.com", "8080", "user", "pass") { listOf(it.configType, it.server, it.serverPort, it.username, it.password) }
        check("WG", EConfigType.WIREGUARD, "sec+key=", "pub", "10.0.0.2/32", 1420) { listOf(it.configType, it.secretKey, it.publicKey, it.localAddress, it.mtu) }
        check("HY", EConfigType.HYSTERIA2, "hy.example.com", "auth", "hs.example.com", "ob", true) {
            listOf(it.configType, it.server, it.password, it.sni, it.obfsPassword, it.insecure)
        }
    }

    @Test
    fun aBase64BatchIsReadAndLinesThatAreNoProfileAreLeftOut() {
        val batch = listOf(
            "trojan://a@a.example.com:1#A",
            "this line is no link",
            "trojan://b@b.example.com:https#BadPort",
            "trojan://c@c.example.com#NoPort",
            "trojan://e@e.example.com:70000#BigPort",
            "vmess://" + b64("""{"ps":"VmPort","add":"v.example.com","port":"0","id":"id"}"""),
            "vless://@v.example.com:443#NoId",
            "vmess://" + b64("not json"),
            "ss://" + b64("nocolon") + "@s.example.com:1#NoMethod",
            "trojan://d@d.example.com:2#D",
        ).joinToString("\n")
        assertEquals(2 to 0, AngConfigManager.importBatchConfig(b64(batch), "", true))
        assertEquals(listOf("A", "D"), remarks())
        assertEquals(0 to 0, AngConfigManager.importBatchConfig("no links at all", "", true))
    }

    @Test
    fun withoutAppendTheGroupIsReplacedOnlyWhenSomethingParsed() {
        AngConfigManager.importBatchConfig("trojan://a@a.example.com:1#Old", "sub1", true)
        AngConfigManager.importBatchConfig("trojan://k@k.example.com:1#Keep", "", true)
        assertEquals(0 to 0, AngConfigManager.importBatchConfig("broken body", "sub1", false))
        assertEquals(listOf("Old"), remarks("sub1"))
        assertEquals(1 to 0, AngConfigManager.importBatchConfig("trojan://n@n.example.com:1#New", "sub1", false))
        assertEquals(listOf("New"), remarks("sub1"))
        assertEquals(listOf("Keep"), remarks())
    }

    @Test
    fun aSubscriptionUrlLineBecomesASubscription() {
        val text = "https://sub.example.com/list?token=1\nhttp://plain.example.com:8080#Proxy"
        assertEquals(1 to 1, AngConfigManager.importBatchConfig(text, "", true))
        assertEquals(listOf("https://sub.example.com/list?token=1"), MmkvManager.decodeSubscriptions().map { it.subscription.url })
        assertEquals(EConfigType.HTTP, profiles().single().configType)
        // Inside a subscription's own body such a line is no profile and no new subscription.
        assertEquals(0 to 0, AngConfigManager.importBatchConfig("https://other.example.com/s", "sub1", false))
        assertEquals(1, MmkvManager.decodeSubscriptions().size)
    }
}
