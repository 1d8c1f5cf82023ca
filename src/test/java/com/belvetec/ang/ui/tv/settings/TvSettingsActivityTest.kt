/*
 * Drives TvSettingsActivity through Compose key input only and checks what each row stores through
 * MmkvManager: a switch, the night-mode choice, the coupling between the HEV tunnel and the local
 * proxy, observatory duration validation, proxy mode, and the external intents. A second test
 * checks the keyboard class of a numeric edit dialog. Rows are reached by pressing a direction key
 * until the focused label matches, so the tests depend on the order of the rows and on focus
 * starting at the back button.
 */
package com.belvetec.ang.ui.tv.settings

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.text.InputType
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.mobile.compose.ThemeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The TV settings form, driven through TvSettingsActivity with D-pad keys only. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TvSettingsActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use reads the current application context.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private fun bool(key: String, default: Boolean = false) = MmkvManager.decodeSettingsBool(key, default)
    private fun str(key: String) = MmkvManager.decodeSettingsString(key, null)

    /** Title (or content description) of the focused node of the topmost window. */
    private fun focused(): String {
        // onLast picks the latest focused node, which belongs to the topmost window, such as an
        // open dialog.
        val config = compose.onAllNodes(isFocused()).onLast().fetchSemanticsNode().config
        // Uses the first Text entry, else the first content description, else an empty string.
        return config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text
            ?: config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull().orEmpty()
    }

    private fun press(key: Key) {
        // Keys go to the last root, which is the dialog's root whenever a dialog is open.
        compose.onAllNodes(isRoot()).onLast().performKeyInput { pressKey(key) }
        compose.waitForIdle()
    }

    private fun moveTo(text: String, key: Key = Key.DirectionDown) {
        // Focus is checked before each press, so nothing is pressed when focus is already there.
        // After 80 presses the error names the label where focus stopped.
        repeat(80) { if (focused() == text) return else press(key) }
        throw AssertionError("focus never reached $text, stays on ${focused()}")
    }

    /** Moves to a row and presses OK on it. */
    private fun open(id: Int) {
        moveTo(app.getString(id))
        press(Key.DirectionCenter)
    }

    /** Edit dialog: OK starts editing, Back ends it, then down to Cancel, right to OK. */
    private fun edit(id: Int, value: String) {
        open(id)
        press(Key.DirectionCenter)
        // The text is replaced in the field that has focus once editing has started.
        compose.onAllNodes(isFocused()).onLast().performTextReplacement(value)
        for (key in listOf(Key.Back, Key.DirectionDown, Key.DirectionRight, Key.DirectionCenter)) press(key)
    }

    @Test
    fun dpadEditsRowsAndTheRulesHold() {
        // Registers an activity for ACTION_VPN_SETTINGS, so that intent resolves on this host and
        // its start can be observed at the end.
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android.settings"; name = "Vpn" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_VPN_SETTINGS), info)
        val scenario = ActivityScenario.launch(TvSettingsActivity::class.java)
        compose.waitForIdle()
        assertEquals(app.getString(R.string.acc_back), focused())

        open(R.string.title_pref_speed_enabled)
        // OK on a switch row flips it, and the stored value reads true.
        assertTrue(bool("pref_speed_enabled"))
        open(R.string.title_pref_ui_mode_night)
        moveTo("Dark")
        press(Key.DirectionCenter)
        // Picking Dark stores "2", applies the same value to ThemeManager.nightMode, and returns
        // focus to the row.
        assertEquals("2", str("pref_ui_mode_night"))
        assertEquals("2", ThemeManager.nightMode)
        assertEquals(app.getString(R.string.title_pref_ui_mode_night), focused())

        // HEV off, local proxy off, HEV on again: the local proxy is forced back on and locked.
        open(R.string.title_pref_use_hev_tunnel)
        open(R.string.title_pref_enable_local_proxy)
        // The default here is true, so the assertion passes only when false was actually stored.
        assertFalse(bool("pref_enable_local_proxy", true))
        // The HEV row lies above the local proxy row, so the search moves Up.
        moveTo(app.getString(R.string.title_pref_use_hev_tunnel), Key.DirectionUp)
        press(Key.DirectionCenter)
        assertTrue(bool("pref_use_hev_tunnel_v2") && bool("pref_enable_local_proxy"))
        // Besides being forced back on, the local proxy row is shown disabled.
        compose.onNodeWithText(app.getString(R.string.title_pref_enable_local_proxy)).assertIsNotEnabled()

        open(R.string.title_observatory_settings)
        // "abc" is refused: a toast appears and nothing is stored, so the key still reads null.
        edit(R.string.title_pref_observatory_least_ping_interval, "abc")
        assertEquals(app.getString(R.string.toast_invalid_observatory_duration), ShadowToast.getTextOfLatestToast())
        assertEquals(null, str("pref_observatory_least_ping_interval"))
        edit(R.string.title_pref_observatory_least_ping_interval, "45s")
        // A valid duration is stored exactly as typed.
        assertEquals("45s", str("pref_observatory_least_ping_interval"))

        open(R.string.title_system_vpn_settings)
        open(R.string.title_mode)
        moveTo("Proxy only")
        press(Key.DirectionCenter)
        // The label "Proxy only" is stored as "Proxy", and this mode disables the local DNS row.
        assertEquals("Proxy", str("pref_mode"))
        compose.onNodeWithText(app.getString(R.string.title_pref_local_dns_enabled)).assertIsNotEnabled()
        open(R.string.title_mode_help)
        scenario.onActivity {
            // Two started intents are read from the queue and compared as a set, so their order
            // does not matter.
            val started = List(2) { _ -> shadowOf(it).nextStartedActivity.action }.toSet()
            assertEquals(setOf(Intent.ACTION_VIEW, Settings.ACTION_VPN_SETTINGS), started)
        }
    }

    @Test
    fun aNumberRowIsEditedAsPlainDigits() {
        ActivityScenario.launch(TvSettingsActivity::class.java)
        compose.waitForIdle()
        open(R.string.title_pref_vpn_mtu)
        // The first Center opens the MTU dialog, and the second starts editing.
        press(Key.DirectionCenter)
        val editor = EditorInfo()
        // Asks the focused view in the dialog's window for an input connection, which fills editor
        // with its input type.
        ShadowDialog.getLatestDialog().window!!.decorView.findFocus().onCreateInputConnection(editor)
        // Masking with class and variation drops the flag bits. The test therefore needs a plain
        // number class with no variation set.
        assertEquals(InputType.TYPE_CLASS_NUMBER, editor.inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION))
    }
}
