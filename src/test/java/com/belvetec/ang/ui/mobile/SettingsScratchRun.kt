package com.belvetec.ang.ui.mobile

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.root.RootManager
import com.belvetec.ang.ui.mobile.compose.ThemeManager
import com.belvetec.ang.ui.tv.settings.TvSettingsActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsScratchRun {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private fun s(id: Int) = app.getString(id)
    private fun node(t: String) = compose.onNodeWithText(t)
    private fun click(t: String) { node(t).performScrollTo().performClick(); compose.waitForIdle() }
    private fun b(k: String) = MmkvManager.decodeSettingsBool(k, false)
    private fun str(k: String) = MmkvManager.decodeSettingsString(k, null)
    private fun enabled(t: String) = node(t).fetchSemanticsNode().config.contains(androidx.compose.ui.semantics.SemanticsProperties.Disabled).not()
    private fun p(x: Any?) = println("RUN: $x")
    private fun started(sc: ActivityScenario<*>) = sc.onActivity { a ->
        while (true) { val i = shadowOf(a).nextStartedActivity ?: break; p("started $i") }
    }
    private fun addVpnSettings() {
        val ri = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Vpn" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_VPN_SETTINGS), ri)
    }

    private fun edit(title: String, v: String, tv: Boolean) {
        click(title)
        if (tv) { compose.onNodeWithContentDescription(title).performClick(); compose.waitForIdle() }
        compose.onNode(hasSetTextAction()).performTextReplacement(v)
        compose.waitForIdle()
        compose.onNodeWithText(s(R.string.action_ok)).performClick()
        compose.waitForIdle()
    }

    private fun run(tv: Boolean) {
        addVpnSettings()
        val sc = ActivityScenario.launch(if (tv) TvSettingsActivity::class.java else SettingsActivity::class.java)
        compose.waitForIdle()
        // switch
        click(s(R.string.title_pref_speed_enabled)); p("speed -> ${b("pref_speed_enabled")}")
        click(s(R.string.title_pref_speed_enabled)); p("speed -> ${b("pref_speed_enabled")}")
        // edit
        edit(s(R.string.title_pref_vpn_dns), "1.1.1.1", tv); p("vpn dns -> ${str("pref_vpn_dns")}")
        // list: night mode, language
        click(s(R.string.title_pref_ui_mode_night)); click("Dark")
        p("night -> ${str("pref_ui_mode_night")} ThemeManager=${ThemeManager.nightMode}")
        click(s(R.string.title_language)); click("English")
        p("lang -> ${str("pref_language")} locales=${AppCompatDelegate.getApplicationLocales().toLanguageTags()}")
        sc.onActivity { p("activity config locale=${it.resources.configuration.locales}") }
        // collapse/expand
        click(s(R.string.title_vpn_settings))
        p("collapsed: local dns nodes=${compose.onAllNodesWithText(s(R.string.title_pref_local_dns_enabled)).fetchSemanticsNodes().size}")
        click(s(R.string.title_vpn_settings))
        p("expanded: local dns nodes=${compose.onAllNodesWithText(s(R.string.title_pref_local_dns_enabled)).fetchSemanticsNodes().size}")
        // mode
        p("VPN: localdns enabled=${enabled(s(R.string.title_pref_local_dns_enabled))} hev=${enabled(s(R.string.title_pref_use_hev_tunnel))} localproxy=${enabled(s(R.string.title_pref_enable_local_proxy))}")
        click(s(R.string.title_mode)); click("Proxy only")
        p("mode=${str("pref_mode")} localdns enabled=${enabled(s(R.string.title_pref_local_dns_enabled))} hev=${enabled(s(R.string.title_pref_use_hev_tunnel))} mtu=${enabled(s(R.string.title_pref_vpn_mtu))} localproxy=${enabled(s(R.string.title_pref_enable_local_proxy))}")
        click(s(R.string.title_mode)); click("VPN")
        p("mode=${str("pref_mode")} localdns enabled=${enabled(s(R.string.title_pref_local_dns_enabled))}")
        // HEV forces local proxy
        click(s(R.string.title_pref_use_hev_tunnel)); p("hev -> ${b("pref_use_hev_tunnel_v2")}")
        click(s(R.string.title_pref_enable_local_proxy)); p("local proxy -> ${MmkvManager.decodeSettingsBool("pref_enable_local_proxy", true)}")
        click(s(R.string.title_pref_use_hev_tunnel)); p("hev -> ${b("pref_use_hev_tunnel_v2")} local proxy -> ${MmkvManager.decodeSettingsBool("pref_enable_local_proxy", true)} row enabled=${enabled(s(R.string.title_pref_enable_local_proxy))}")
        // observatory
        click(s(R.string.title_observatory_settings))
        for (v in listOf("abc", "45s")) {
            ShadowToast.reset()
            edit(s(R.string.title_pref_observatory_least_ping_interval), v, tv)
            p("entered $v -> ${str("pref_observatory_least_ping_interval")} toast=${ShadowToast.getTextOfLatestToast()}")
        }
        // mode help and system VPN settings
        click(s(R.string.title_mode_help)); started(sc)
        click(s(R.string.title_system_vpn_settings)); started(sc)
        // root
        p("cachedRoot before=${RootManager.cachedRoot()}")
        ShadowToast.reset()
        click(s(R.string.title_root_mode_enabled))
        repeat(300) { if (!b("pref_root_mode_enabled")) { ShadowLooper.idleMainLooper(); Thread.sleep(20) } }
        compose.waitForIdle()
        p("root mode -> ${b("pref_root_mode_enabled")} cachedRoot=${RootManager.cachedRoot()} toast=${ShadowToast.getTextOfLatestToast()}")
        click(s(R.string.title_root_mode_enabled)); p("root mode off -> ${b("pref_root_mode_enabled")}")
        sc.close()
    }

    @Test fun phone() = run(false)
    @Test fun tv() = run(true)
}
