/*
 * Drives the phone main screen at a fixed 400x800 dp size. Profiles are imported through
 * onMainAction, so parsing, storage and display all run together. `import` waits up to five
 * seconds for the expected text, and `names` reads remarks back from MmkvManager in stored order,
 * so each test checks both the screen and storage. The tests cover import and selection, starting
 * the VPN service, drag reordering, confirmed deletion, QR sharing, search, the two-column setting
 * and the drawer's destinations.
 */
package com.belvetec.ang.ui.mobile.main

import android.util.Base64
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.license.LicenseManager
import com.belvetec.ang.service.V2RayVpnService
import com.belvetec.ang.ui.mobile.main.component.MainDestination
import com.belvetec.ang.vm.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** The phone main screen with profiles imported through its own import action. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class MainScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The rule's activity is read on each use rather than held.
     */
    private val activity get() = compose.activity
    private fun text(id: Int) = activity.getString(id)
    private fun names() = MmkvManager.decodeServerList().map { MmkvManager.decodeServerConfig(it)?.remarks }

    /**
     * onMainAction is called straight on the activity, so it is posted to the UI thread. The wait
     * matches a substring because rows may hold more than the remark.
     */
    private fun import(links: String, expected: String) {
        compose.runOnUiThread { activity.onMainAction(MainAction.ImportConfig(links)) }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(expected, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * The list has three links plus one line that is not a link, and the first test expects only
     * three profiles to be stored.
     */
    private val threeLinks = listOf(
        "vless://0b6f8a2c-1111-2222-3333-444455556666@a.example.com:443?security=tls&type=ws#Alpha",
        "trojan://secret@b.example.com:8443#Bravo",
        "ss://" + Base64.encodeToString("aes-256-gcm:pw".toByteArray(), Base64.NO_WRAP) + "@c.example.com:8388#Charlie",
        "this line is no link",
    ).joinToString("\n")

    @Test
    fun importedProfilesShowInTheirGroupAndOneIsSelected() {
        import(threeLinks, "Charlie")
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), names())
        compose.onNodeWithText("a.example.com:443", substring = true).assertIsDisplayed()
        // The group tab must carry the default group's name and the count 3 on one node.
        compose.onNode(hasText(text(R.string.group_default)) and hasText("3")).assertIsDisplayed()

        compose.onNodeWithText("Bravo", substring = true).performClick()
        compose.waitForIdle()
        // Bravo is second in stored order, so its guid is at index 1.
        assertEquals(MmkvManager.decodeServerList()[1], MmkvManager.getSelectServer())
    }

    @Test
    fun startUsesTheSelectedProfileAndTheBarFollowsTheServiceState() {
        import("trojan://secret@b.example.com:8443#Bravo", "Bravo")
        compose.onNodeWithText("Bravo", substring = true).performClick()
        compose.waitUntil(5_000) { LicenseManager.isAccessGranted }
        // A null prepare result means consent is already given, so Start starts the service
        // without a consent activity.
        ShadowVpnService.setPrepareResult(null)
        compose.onNodeWithContentDescription(text(R.string.acc_start)).performClick()
        compose.waitForIdle()
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, started.component?.className)
        assertEquals(MmkvManager.getSelectServer(), started.getStringExtra(V2RayServiceManager.EXTRA_GUID))

        // The started service is never run here, so the state is sent by hand, and `true` should
        // switch the bar to Stop and connected.
        compose.runOnUiThread { V2RayServiceManager.sendState(activity, true) }
        compose.waitForIdle()
        compose.onNodeWithContentDescription(text(R.string.acc_stop)).assertIsDisplayed()
        compose.onNodeWithText(text(R.string.connection_connected)).assertIsDisplayed()
    }

    @Test
    fun reorderByDragDeleteWithConfirmationAndShareQrCode() {
        import(threeLinks, "Charlie")
        // The one-second hold before moving starts a long-press drag. The two moves total 180 px
        // downward, and the expected order shows this carries Alpha past Bravo but not past
        // Charlie.
        compose.onNodeWithText("Alpha", substring = true).performTouchInput {
            down(center)
            advanceEventTime(1_000)
            moveBy(Offset(0f, 60f))
            advanceEventTime(100)
            moveBy(Offset(0f, 120f))
            advanceEventTime(100)
            up()
        }
        compose.waitForIdle()
        assertEquals(listOf("Bravo", "Alpha", "Charlie"), names())

        // This is set while the screen is already up, and the next delete still asks first.
        MmkvManager.encodeSettings(MainViewModel.PREF_CONFIRM_REMOVE, true)
        compose.onAllNodesWithContentDescription(text(R.string.acc_delete)).onFirst().performClick()
        // The button is matched only inside a dialog, so the row icons cannot match.
        compose.onNode(hasText(text(R.string.action_delete)) and hasAnyAncestor(isDialog())).performClick()
        // The deletion lands in storage after the tap, so the test waits for it.
        compose.waitUntil(5_000) { names().size == 2 }
        assertEquals(listOf("Alpha", "Charlie"), names())

        // The first row is now Alpha, so its share menu is the one opened.
        compose.onAllNodesWithContentDescription(text(R.string.title_configuration_share)).onFirst().performClick()
        compose.onNodeWithText(text(R.string.share_method_qrcode)).performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(text(R.string.acc_qr_code)).assertIsDisplayed()
    }

    @Test
    fun searchFiltersAndTheGridFollowsTheSetting() {
        import(threeLinks, "Charlie")
        // "char" finds "Charlie", so the filter ignores case, and Alpha leaves no node at all.
        compose.runOnUiThread { activity.onMainAction(MainAction.Search("char")) }
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodes(hasText("Alpha", substring = true)).fetchSemanticsNodes().size)
        compose.onNodeWithText("Charlie", substring = true).assertIsDisplayed()
        // Clearing the search brings all rows back for the grid check.
        compose.runOnUiThread { activity.onMainAction(MainAction.Search("")) }

        MmkvManager.encodeSettings(MainViewModel.PREF_DOUBLE_COLUMN_DISPLAY, true)
        // After the setting is written, makeSetupGroupTab makes the screen rebuild. The wait
        // passes once three More icons exist, one for each profile.
        SettingsChangeManager.makeSetupGroupTab()
        compose.waitUntil(5_000) {
            compose.onAllNodesWithContentDescription(text(R.string.acc_more)).fetchSemanticsNodes().size == 3
        }
    }

    @Test
    fun theDrawerOpensSettingsAndEachOtherScreen() {
        // The drawer is opened again before each destination. Each read takes the next started
        // activity off the shadow, so the result holds one class per destination, in entries
        // order.
        val opened = MainDestination.entries.map { destination ->
            compose.onNodeWithContentDescription(text(R.string.navigation_drawer_open)).performClick()
            compose.onNodeWithText(text(destination.titleRes)).performClick()
            compose.waitForIdle()
            shadowOf(activity).nextStartedActivity.component?.shortClassName
        }
        // The expected classes follow MainDestination's entry order.
        assertEquals(
            listOf(".ui.mobile.SubSettingActivity", ".ui.mobile.UserAssetActivity", ".ui.mobile.SettingsActivity",
                ".ui.mobile.BackupActivity", ".custom.WebViewActivity", ".ui.mobile.AboutActivity"),
            opened,
        )
    }
}
