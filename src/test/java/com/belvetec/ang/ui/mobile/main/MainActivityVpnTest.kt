/*
 * Drives MainActivity's bottom bar under Robolectric, with ShadowVpnBuilder standing in for the
 * VPN builder. Profiles are imported through onMainAction and selected by tapping their row, so
 * the selected guid in MmkvManager is the one the bar acts on. The first test goes through VPN
 * consent, the start intent, a service built by Robolectric, and stop. The second measures the
 * selected profile's delay against a loopback socket while it is open and again after it closes.
 * `shows` waits for text to appear and then lets compose settle before the assertions run.
 */
package com.belvetec.ang.ui.mobile.main

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.idleUntil
import com.belvetec.ang.license.LicenseManager
import com.belvetec.ang.service.ShadowVpnBuilder
import com.belvetec.ang.service.V2RayVpnService
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** Job 3 through MainActivity: the bottom bar starts and stops the VPN and tests the profile. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class MainActivityVpnTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)

    /**
     * idleUntil returns once a node with the text exists, and waitForIdle then lets the pending
     * recomposition finish.
     */
    private fun shows(text: String) = idleUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        .also { compose.waitForIdle() }

    /**
     * The `!!` throws if nothing is selected, which importAndSelect rules out beforehand.
     */
    private fun delay() = MmkvManager.decodeServerTestDelayMillis(MmkvManager.getSelectServer()!!)

    /** Imports one profile through the screen and selects its row. */
    private fun importAndSelect(port: Int) {
        compose.activity.onMainAction(MainAction.ImportConfig("trojan://pw@127.0.0.1:$port#probe"))
        shows("probe")
        compose.onNodeWithText("probe").performClick()
        compose.waitForIdle()
    }

    @Test
    fun toggleStartsAndStopsTheVpnOnTheSelectedProfile() {
        // The test waits for registration before tapping Start.
        idleUntil { LicenseManager.isRegistered }
        importAndSelect(1080)
        // A non-null prepare result makes Start launch a consent intent for a result instead of
        // starting the service.
        ShadowVpnService.setPrepareResult(Intent()) // no VPN consent yet
        compose.onNodeWithContentDescription(text(R.string.acc_start)).performClick()
        val consent = shadowOf(compose.activity).nextStartedActivityForResult
        // Returning RESULT_OK to that same intent acts as granted consent, after which the
        // activity starts the service.
        shadowOf(compose.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val start = shadowOf(compose.activity.application).peekNextStartedService()
        assertEquals(MmkvManager.getSelectServer(), start.getStringExtra(V2RayServiceManager.EXTRA_GUID))

        // Robolectric does not run started services, so the service is built from the same start
        // intent and started by hand so that it reports its state.
        val service = Robolectric.buildService(V2RayVpnService::class.java, start).create().startCommand(0, 1)
        shows(text(R.string.connection_connected))
        assertTrue(V2RayServiceManager.isRunning())

        compose.onNodeWithContentDescription(text(R.string.acc_stop)).performClick()
        // The stopped component must match the one that was started.
        assertEquals(start.component, shadowOf(compose.activity.application).nextStoppedService.component)
        // The test destroys the service itself and then expects the bar to show not connected.
        service.destroy()
        shows(text(R.string.connection_not_connected))
        compose.onNodeWithContentDescription(text(R.string.acc_start)).assertExists()
    }

    @Test
    fun barTapTestsTheSelectedProfilesDelay() {
        // A loopback socket accepts connections while it is open, so the first delay test is
        // expected to succeed.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { open ->
            importAndSelect(open.localPort)
            compose.onNodeWithText(text(R.string.connection_not_connected)).performClick()
            // Zero is treated as no result yet, so the test waits for any other stored value.
            idleUntil { delay() != 0L }
            assertTrue("delay ${delay()}", delay() > 0)
            shows(text(R.string.connection_test_available, delay()))
        }
        // Its port is closed now: the next test fails.
        compose.onNodeWithText(text(R.string.connection_test_available, delay())).performClick()
        // Outside `use` the socket is closed, so the second tap's test fails and stores -1, as
        // checked next.
        shows(text(R.string.connection_test_fail))
        assertEquals(-1L, delay())
    }
}
