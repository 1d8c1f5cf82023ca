/*
 * Launches SettingsActivity through ActivityScenario and taps it as a user would. After each
 * change it checks the stored MMKV value, what the change applied, or which rows it enabled or
 * disabled. The first test covers storing, validation and the rows that open other screens. The
 * second covers how mode, the HEV tunnel, the local proxy, local DNS and mux lock or free each
 * other.
 */
package com.belvetec.ang.ui.mobile

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.mobile.compose.ThemeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The phone settings screen, driven through SettingsActivity as a user taps it. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * Starts no activity, so launch() can register the VPN settings resolver before the screen
     * opens.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private fun row(id: Int) = compose.onNodeWithText(app.getString(id))
    private val rows = SettingsRows(compose)
    /**
     * Reads a stored flag, with default used when the key was never written.
     */
    private fun bool(key: String, default: Boolean = false) = MmkvManager.decodeSettingsBool(key, default)
    /**
     * Null when the key has not been stored.
     */
    private fun str(key: String) = MmkvManager.decodeSettingsString(key, null)

    private fun launch(): ActivityScenario<SettingsActivity> {
        // A device with a system VPN settings screen, so its row shows.
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android.settings"; name = "Vpn" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_VPN_SETTINGS), info)
        // waitForIdle lets the screen compose before the first row lookup.
        return ActivityScenario.launch(SettingsActivity::class.java).also { compose.waitForIdle() }
    }

    @Test
    fun rowsStoreTheirKeysApplyAndOpenTheirScreens() {
        // Stored as on before launch, so the root-mode tap later switches it off.
        MmkvManager.encodeSettings("pref_root_mode_enabled", true)
        val scenario = launch()

        rows.tap(R.string.title_pref_speed_enabled)
        assertTrue(bool("pref_speed_enabled"))
        rows.edit(R.string.title_pref_vpn_dns, "1.1.1.1")
        assertEquals("1.1.1.1", str("pref_vpn_dns"))
        rows.pick(R.string.title_pref_ui_mode_night, "Dark")
        // "Dark" is stored as "2" and reaches ThemeManager at once.
        assertEquals("2", str("pref_ui_mode_night"))
        assertEquals("2", ThemeManager.nightMode)
        rows.pick(R.string.title_language, "English")
        assertEquals("en", str("pref_language"))
        // The language choice is applied as the app-wide locale, not only stored.
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())

        // The VPN section starts expanded: the first tap hides its local DNS row and the second
        // tap shows it again.
        rows.tap(R.string.title_vpn_settings)
        row(R.string.title_pref_local_dns_enabled).assertDoesNotExist()
        rows.tap(R.string.title_vpn_settings)
        row(R.string.title_pref_local_dns_enabled).assertExists()

        rows.tap(R.string.title_observatory_settings)
        // A value that is not a duration is refused with a toast, and nothing is stored; "45s" is
        // then accepted as typed.
        rows.edit(R.string.title_pref_observatory_least_ping_interval, "abc")
        assertEquals(app.getString(R.string.toast_invalid_observatory_duration), ShadowToast.getTextOfLatestToast())
        assertNull(str("pref_observatory_least_ping_interval"))
        rows.edit(R.string.title_pref_observatory_least_ping_interval, "45s")
        assertEquals("45s", str("pref_observatory_least_ping_interval"))

        // Turning root mode off never asks for root, so it holds on any machine.
        rows.tap(R.string.title_root_mode_enabled)
        assertFalse(bool("pref_root_mode_enabled"))

        rows.tap(R.string.title_mode_help)
        rows.tap(R.string.title_system_vpn_settings)
        scenario.onActivity {
            // Two activities are started and their order is not fixed, so the actions are compared
            // as a set.
            val started = List(2) { _ -> shadowOf(it).nextStartedActivity.action }.toSet()
            assertEquals(setOf(Intent.ACTION_VIEW, Settings.ACTION_VPN_SETTINGS), started)
        }
    }

    @Test
    fun enableRulesFollowModeHevLocalDnsAndMux() {
        // Stored as on beforehand, so turning the local proxy off later can be seen to clear it.
        MmkvManager.encodeSettings("pref_append_http_proxy", true)
        launch()

        rows.pick(R.string.title_mode, "Proxy only")
        // "Proxy only" is stored as "Proxy", and the VPN-only rows below go disabled.
        assertEquals("Proxy", str("pref_mode"))
        for (id in listOf(R.string.title_pref_local_dns_enabled, R.string.title_pref_vpn_mtu,
                R.string.title_pref_use_hev_tunnel, R.string.title_pref_hev_tunnel_loglevel)) {
            row(id).assertIsNotEnabled()
        }
        // HEV does not run outside VPN mode, so the local proxy is free again.
        row(R.string.title_pref_enable_local_proxy).assertIsEnabled()
        rows.pick(R.string.title_mode, "VPN")
        row(R.string.title_pref_local_dns_enabled).assertIsEnabled()

        // The HEV tunnel starts on; turning it off frees the local proxy row, which is then
        // switched off.
        rows.tap(R.string.title_pref_use_hev_tunnel)
        rows.tap(R.string.title_pref_enable_local_proxy)
        assertFalse(bool("pref_enable_local_proxy", true))
        // Switching the local proxy off also clears the HTTP proxy flag and locks its row.
        assertFalse(bool("pref_append_http_proxy"))
        row(R.string.title_pref_append_http_proxy).assertIsNotEnabled()
        rows.tap(R.string.title_pref_use_hev_tunnel)
        // Turning HEV back on forces the local proxy on and locks its row.
        assertTrue(bool("pref_enable_local_proxy"))
        row(R.string.title_pref_enable_local_proxy).assertIsNotEnabled()

        // Fake DNS is enabled only while local DNS is on; local DNS in turn disables the VPN DNS
        // row.
        row(R.string.title_pref_fake_dns_enabled).assertIsNotEnabled()
        rows.tap(R.string.title_pref_local_dns_enabled)
        row(R.string.title_pref_fake_dns_enabled).assertIsEnabled()
        row(R.string.title_pref_vpn_dns).assertIsNotEnabled()

        rows.tap(R.string.title_mux_settings)
        // XUDP QUIC is disabled while mux is off, and again once XUDP concurrency is set to -1.
        row(R.string.title_pref_mux_xudp_quic).assertIsNotEnabled()
        rows.tap(R.string.title_pref_mux_enabled)
        row(R.string.title_pref_mux_xudp_quic).assertIsEnabled()
        rows.edit(R.string.title_pref_mux_xudp_concurrency, "-1")
        row(R.string.title_pref_mux_xudp_quic).assertIsNotEnabled()
    }
}
