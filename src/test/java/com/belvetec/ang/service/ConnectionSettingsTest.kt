/*
 * Drives the phone settings screen, imports a share link on the main screen, presses start and
 * then inspects what the app handed on. That means the JSON in CoreEngine.config, plus the routes
 * and HTTP proxy that ShadowVpnBuilder recorded. Most tests run settings() and then connect(),
 * which is select() followed by start(). A test may change settings again and call start() alone
 * to restart the same selected profile under the new values. The main-screen scenario and the
 * service controller live across those calls within one test, and stopCore stops the core after
 * each test.
 */
package com.belvetec.ang.service

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.idleUntil
import com.belvetec.ang.license.LicenseManager
import com.belvetec.ang.ui.mobile.SettingsActivity
import com.belvetec.ang.ui.mobile.SettingsRows
import com.belvetec.ang.ui.mobile.main.MainAction
import com.belvetec.ang.ui.mobile.main.MainActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import libcore.CoreEngine
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/**
 * The connection settings, changed on the settings screen, reach what the app hands on when the
 * VPN starts from the main screen: the core's config, the VPN interface and the delay test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ConnectionSettingsTest {
    /**
     * Starts no activity of its own, so the test can launch SettingsActivity and MainActivity
     * itself and drive both screens in one test.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Kept so later select() calls reuse the same main screen instead of launching a second one.
     */
    private var main: ActivityScenario<MainActivity>? = null
    /**
     * The service built by the last start(); the next start() destroys it first.
     */
    private var service: ServiceController<V2RayVpnService>? = null

    private val rows = SettingsRows(compose)

    /** Changes settings on the phone settings screen, then leaves it. */
    private fun settings(change: () -> Unit) {
        // waitForIdle lets the rows compose before change() looks for them; use closes the
        // scenario afterwards, so the settings screen is gone before the main screen is driven
        // again.
        ActivityScenario.launch(SettingsActivity::class.java).use { compose.waitForIdle(); change() }
    }

    /**
     * Waits through idleUntil until any node's text contains text; a substring match also finds
     * rows whose text carries more than the given words.
     */
    private fun shows(text: String) = idleUntil { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Imports [link] on the main screen and selects the row [name]. */
    private fun select(link: String, name: String) {
        // Launched on the first call only.
        main = main ?: ActivityScenario.launch(MainActivity::class.java)
        // The import goes through the activity's own MainAction handler, the same entry a user
        // import takes.
        main!!.onActivity { it.onMainAction(MainAction.ImportConfig(link)) }
        shows(name)
        // Selecting the row makes this profile the one start() connects.
        compose.onNodeWithText(name, substring = true).performClick()
        compose.waitForIdle()
    }

    /**
     * Stops a running core, then starts the VPN with the start button, runs the service it asks
     * for and returns the config that the core was handed.
     */
    private fun start(): JSONObject {
        // On the first call there is no service yet and the safe call skips this; on a restart the
        // old service is destroyed before the new one starts.
        service?.destroy()
        // The start press is made only once LicenseManager reports access.
        idleUntil { LicenseManager.isAccessGranted }
        // The recorder is static and shared, so it is cleared here; the assertions then see only
        // what this start asked for.
        ShadowVpnBuilder.routes.clear()
        ShadowVpnBuilder.httpProxy = null
        // With a null prepare result VpnService.prepare reports no consent screen, so the start
        // goes straight on to the service.
        ShadowVpnService.setPrepareResult(null)
        // The button is pressed only once the status reads not connected, which after a restart
        // means the old connection is down.
        shows(app.getString(R.string.connection_not_connected))
        compose.onNodeWithContentDescription(app.getString(R.string.acc_start)).performClick()
        compose.waitForIdle()
        // Robolectric only records the startService intent from the click; the test builds the
        // service from that intent and runs onCreate and onStartCommand with flags 0 and start id
        // 1 itself.
        service = Robolectric.buildService(V2RayVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The string the core was started with; !! fails the test here if the core never started.
        return JSONObject(CoreEngine.config!!)
    }

    @After
    fun stopCore() {
        // Stops the core so the next test begins without one running.
        CoreEngine.stop()
    }

    private fun connect(link: String, name: String = "probe"): JSONObject {
        select(link, name)
        return start()
    }

    /**
     * Returns the first object in the array under key whose "tag" equals tag, or null if none
     * matches; getJSONArray throws if the key is absent.
     */
    private fun JSONObject.tagged(key: String, tag: String): JSONObject? {
        val list = getJSONArray(key)
        return (0 until list.length()).map(list::getJSONObject).firstOrNull { it.optString("tag") == tag }
    }
    private fun JSONObject.rules(): List<JSONObject> = getJSONObject("routing").getJSONArray("rules").let { r ->
        (0 until r.length()).map(r::getJSONObject)
    }
    /**
     * Turns each element into text, so the arrays compare against plain string lists.
     */
    private fun JSONArray.strings() = (0 until length()).map { get(it).toString() }

    @Test
    fun muxGoesOnTheProxyOutbound() {
        settings {
            // The section header has to be tapped before its rows exist on screen.
            rows.tap(R.string.title_mux_settings)
            rows.tap(R.string.title_pref_mux_enabled)
            rows.edit(R.string.title_pref_mux_concurrency, "4")
            rows.edit(R.string.title_pref_mux_xudp_concurrency, "16")
            // The option is picked by its label "Allow"; the config is expected to carry it in
            // lower case, as "allow".
            rows.pick(R.string.title_pref_mux_xudp_quic, "Allow")
        }
        val config = connect("trojan://pw@127.0.0.1:1080#probe")
        val mux = config.tagged("outbounds", "proxy")!!.getJSONObject("mux")
        // Expected pairs: enabled is true, concurrency is 4 and xudpConcurrency is 16, as typed,
        // and xudpProxyUDP443 is "allow".
        assertEquals(listOf(true, 4, 16, "allow"), listOf("enabled", "concurrency", "xudpConcurrency", "xudpProxyUDP443").map(mux::get))
        // A single profile gets neither observatory section.
        assertFalse(config.has("observatory") || config.has("burstObservatory"))
    }

    @Test
    fun fragmentIsAnOutboundThatTheProxyDialsThrough() {
        settings {
            rows.tap(R.string.title_fragment_settings)
            rows.tap(R.string.title_pref_fragment_enabled)
            rows.pick(R.string.title_pref_fragment_packets, "1-3")
            rows.edit(R.string.title_pref_fragment_length, "20-40")
        }
        val config = connect("trojan://pw@127.0.0.1:1080#probe")
        val fragment = config.tagged("outbounds", "fragment")!!.getJSONObject("settings").getJSONObject("fragment")
        // packets and length come from the screen; interval "10-20" and maxSplit "10" are never
        // touched here, so they are the values the app fills in by itself.
        assertEquals(listOf("1-3", "20-40", "10-20", "10"), listOf("packets", "length", "interval", "maxSplit").map(fragment::get))
        val sockopt = config.tagged("outbounds", "proxy")!!.getJSONObject("streamSettings").getJSONObject("sockopt")
        // The proxy outbound dials through the outbound tagged "fragment" rather than connecting
        // directly.
        assertEquals("fragment", sockopt.getString("dialerProxy"))
    }

    @Test
    fun dnsSettingsShapeTheCoresDnsAndItsLocalDnsPort() {
        settings {
            rows.edit(R.string.title_pref_domestic_dns, "223.5.5.5")
            // Entries are comma separated as name:address. The v6 entry shows the split is at the
            // first colon only: "v6.example.org:fd00::1" keeps "fd00::1" whole.
            rows.edit(R.string.title_pref_dns_hosts, "example.org:10.0.0.1, v6.example.org:fd00::1")
            rows.tap(R.string.title_dns_parallel_query)
            rows.tap(R.string.title_dns_serve_stale)
            // Local DNS is switched on before fake DNS, because the fake DNS row is only enabled
            // while local DNS is on.
            rows.tap(R.string.title_pref_local_dns_enabled)
            rows.tap(R.string.title_pref_fake_dns_enabled)
        }
        val config = connect("trojan://pw@proxy.example.com:443#probe")
        val dns = config.getJSONObject("dns")
        val servers = dns.getJSONArray("servers")
        // With fake DNS on, the first DNS server is the plain string "fakedns" rather than an
        // object.
        assertEquals("fakedns", servers.get(0))
        val domestic = servers.getJSONObject(2)
        assertEquals("223.5.5.5", domestic.getString("address"))
        // The domestic server at index 2 resolves the proxy's own host, given as
        // "full:proxy.example.com".
        assertEquals(listOf("full:proxy.example.com"), domestic.getJSONArray("domains").strings())
        assertEquals("10.0.0.1", dns.getJSONObject("hosts").getString("example.org"))
        assertEquals("fd00::1", dns.getJSONObject("hosts").getString("v6.example.org"))
        assertTrue(dns.getBoolean("enableParallelQuery") && dns.getBoolean("serveStale"))
        // Queries to the domestic DNS address go out through the direct outbound.
        assertTrue(config.rules().any { it.optString("outboundTag") == "direct" && it.optJSONArray("ip")?.strings() == listOf("223.5.5.5") })

        // Local DNS adds a dns-in inbound on the fixed port and a rule that sends traffic to
        // dns-out.
        assertEquals(CoreConfig.LOCAL_DNS_PORT, config.tagged("inbounds", "dns-in")!!.getInt("port"))
        assertTrue(config.rules().any { it.optString("outboundTag") == "dns-out" })
        assertTrue(config.has("fakedns"))
        val sniffing = config.tagged("inbounds", "socks")!!.getJSONObject("sniffing")
        // The SOCKS inbound's sniffing must list fakedns so fake addresses map back to domain
        // names.
        assertTrue("fakedns" in sniffing.getJSONArray("destOverride").strings())
    }

    @Test
    fun bypassLanKeepsPrivateRangesOutOfCoreAndVpnInterface() {
        // Bypassing LAN is on here without any setting being touched.
        val config = connect("trojan://pw@127.0.0.1:1080#probe")
        assertTrue(config.rules().any { it.optString("outboundTag") == "direct" && "192.168.0.0/16" in it.getJSONArray("ip").strings() })
        // The routes cover all of IPv4 but the private ranges.
        val covered = ShadowVpnBuilder.routes.sumOf { 1L shl (32 - it.substringAfter('/').toInt()) }
        val private = CoreConfig.PRIVATE_IPV4.sumOf { 1L shl (32 - it.substringAfter('/').toInt()) }
        // The route sizes must add up to 2^32 minus the sizes of the private ranges.
        assertEquals((1L shl 32) - private, covered)
        assertTrue("11.0.0.0/8" in ShadowVpnBuilder.routes && "0.0.0.0/0" !in ShadowVpnBuilder.routes)

        // The same selected profile is restarted; the routes collapse to one default route and no
        // rule goes direct.
        settings { rows.pick(R.string.title_pref_vpn_bypass_lan, "Do not bypass LAN") }
        val all = start()
        assertEquals(listOf("0.0.0.0/0"), ShadowVpnBuilder.routes)
        assertFalse(all.rules().any { it.optString("outboundTag") == "direct" })
    }

    @Test
    fun resolveMethodAndPreferIpv6SetTheDomainStrategies() {
        settings {
            rows.pick(R.string.title_outbound_domain_resolve_method, "Resolve (IPv4 only)")
            rows.tap(R.string.title_pref_prefer_ipv6)
        }
        val config = connect("trojan://pw@proxy.example.com:443#probe")
        val sockopt = config.tagged("outbounds", "proxy")!!.getJSONObject("streamSettings").getJSONObject("sockopt")
        // "Resolve (IPv4 only)" becomes UseIPv4 on the proxy's sockopt, while prefer IPv6 sets
        // UseIPv6v4 on the direct outbound.
        assertEquals("UseIPv4", sockopt.getString("domainStrategy"))
        assertEquals("UseIPv6v4", config.tagged("outbounds", "direct")!!.getJSONObject("settings").getString("domainStrategy"))
    }

    @Test
    fun hysteriaPortHoppingTakesTheInterval() {
        settings { rows.edit(R.string.title_pref_hysteria_port_hopping_interval, "15") }
        // The hop range comes from the link's mport parameter and the interval from the setting,
        // so both sources meet in one udphop block.
        val config = connect("hysteria2://pw@hy.example.com:443?mport=20000-30000#hy", "hy")
        val stream = config.tagged("outbounds", "proxy")!!.getJSONObject("streamSettings")
        assertEquals("hysteria", stream.getString("network"))
        val hop = stream.getJSONObject("hysteriaSettings").getJSONObject("udphop")
        assertEquals("20000-30000", hop.getString("port"))
        assertEquals(15, hop.getInt("interval"))
    }

    @Test
    fun aBalancingGroupGetsItsObservatory() {
        settings {
            rows.tap(R.string.title_observatory_settings)
            rows.edit(R.string.title_pref_observatory_least_load_sampling, "4")
            rows.pick(R.string.title_pref_observatory_least_load_method, "GET")
            rows.edit(R.string.title_pref_delay_test_url, "http://127.0.0.1:9/probe")
        }
        // The policy group is stored before the import, so a row named "balanced" exists to
        // select.
        MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.POLICYGROUP, remarks = "balanced", balancerStrategy = "leastLoad"))
        // The link text holds two trojan profiles on separate lines.
        val config = connect("trojan://pw@127.0.0.1:1080#one\ntrojan://pw@127.0.0.1:1081#two", "balanced")
        // The two members become the first two outbounds, tagged proxy-1 and proxy-2.
        assertEquals(listOf("proxy-1", "proxy-2"), listOf(0, 1).map { config.getJSONArray("outbounds").getJSONObject(it).getString("tag") })
        val balancer = config.getJSONObject("routing").getJSONArray("balancers").getJSONObject(0)
        assertEquals("leastLoad", balancer.getJSONObject("strategy").getString("type"))
        // The final routing rule sends traffic to the balancer.
        assertEquals("balancer", config.rules().last().getString("balancerTag"))
        val ping = config.getJSONObject("burstObservatory").getJSONObject("pingConfig")
        // The destination, sampling and method come from the screen, while "5m" and "30s" were
        // never set and are the app's own values.
        assertEquals(listOf("http://127.0.0.1:9/probe", "5m", 4, "30s", "GET"),
            listOf("destination", "interval", "sampling", "timeout", "httpMethod").map(ping::get))
    }

    @Test
    fun localInboundsFollowTheProxySwitchesAndTheVpnGetsTheHttpProxy() {
        settings {
            rows.tap(R.string.title_pref_dynamic_socks_port)
            rows.tap(R.string.title_pref_append_http_proxy)
            rows.pick(R.string.title_pref_hev_tunnel_loglevel, "debug")
        }
        val config = connect("trojan://pw@127.0.0.1:1080#probe")
        val socks = config.tagged("inbounds", "socks")!!.getInt("port")
        // A dynamic SOCKS port has to differ from the default one.
        assertNotEquals(CoreConfig.DEFAULT_SOCKS_PORT, socks)
        assertEquals(socks + 1, config.tagged("inbounds", "http")!!.getInt("port"))
        // Whatever SOCKS port is chosen, the HTTP inbound and the VPN's HTTP proxy both sit on the
        // next port up.
        assertEquals(socks + 1, ShadowVpnBuilder.httpProxy!!.port)
        assertEquals(listOf(socks, "debug"), config.getJSONObject("hevTunnel").let { listOf(it.get("socksPort"), it.get("logLevel")) })

        // Neither the user nor the HEV tunnel needs the local proxy: no local inbound, no VPN proxy.
        settings {
            // Order matters: the HEV tunnel is switched off first, because while it is on the
            // local proxy row is locked on.
            rows.tap(R.string.title_pref_use_hev_tunnel)
            rows.tap(R.string.title_pref_enable_local_proxy)
        }
        val bare = start()
        // With both switched off there are no inbounds at all, no HTTP proxy on the VPN and no
        // hevTunnel section.
        assertEquals(0, bare.getJSONArray("inbounds").length())
        assertNull(ShadowVpnBuilder.httpProxy)
        assertFalse(bare.has("hevTunnel"))
    }

    @Test
    fun theBarsTestGoesToTheDelayTestUrlThroughTheRunningCore() {
        val hits = AtomicInteger()
        // A loopback HTTP server on a free port that counts hits on /probe and answers 204 with no
        // body (-1).
        val site = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/probe") { hits.incrementAndGet(); it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        try {
            settings { rows.edit(R.string.title_pref_delay_test_url, "http://127.0.0.1:${site.address.port}/probe") }
            connect("trojan://pw@127.0.0.1:9#probe") // a closed port: only the URL can answer
            shows(app.getString(R.string.connection_connected))
            // Tapping the connected status runs the delay test through the running core.
            compose.onNodeWithText(app.getString(R.string.connection_connected)).performClick()
            val guid = MmkvManager.getSelectServer()!!
            // A stored delay of 0 means no result yet, so the test waits until it changes.
            idleUntil { MmkvManager.decodeServerTestDelayMillis(guid) != 0L }
            val delay = MmkvManager.decodeServerTestDelayMillis(guid)
            assertTrue("delay $delay", delay > 0)
            // Exactly one request reaches the server, so the test sent a single probe.
            assertEquals(1, hits.get())
        } finally {
            // Stops the server with no delay, whether or not the test passed.
            site.stop(0)
        }
    }

    @Test
    fun startOnBootStartsTheSelectedProfileOnlyWhenSwitchedOn() {
        select("trojan://pw@127.0.0.1:1080#probe", "probe")
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // Idling the main looper runs the boot receiver; peekNextStartedService leaves the queue
        // unchanged, and null means nothing was started.
        app.sendBroadcast(boot)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).peekNextStartedService())

        // Start on boot is switched on, and the same broadcast is sent again.
        settings { rows.tap(R.string.title_pref_is_booted) }
        idleUntil { LicenseManager.isAccessGranted }
        app.sendBroadcast(boot)
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        // The started service carries the selected profile's id.
        assertEquals(MmkvManager.getSelectServer(), started.getStringExtra(V2RayServiceManager.EXTRA_GUID))
    }
}
