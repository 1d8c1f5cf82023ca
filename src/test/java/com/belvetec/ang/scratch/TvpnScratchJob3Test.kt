package com.belvetec.ang.scratch

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.license.LicenseManager
import com.belvetec.ang.service.V2RayVpnService
import com.belvetec.ang.stubs.LicenseServerStub
import com.belvetec.ang.ui.mobile.main.MainAction
import com.belvetec.ang.ui.mobile.main.MainActivity
import com.tencent.mmkv.MMKV
import java.net.ServerSocket
import libcore.CoreEngine
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class TvpnScratchJob3Test {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!cond()) {
            if (System.currentTimeMillis() > end) error("timeout: $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        compose.waitForIdle()
    }

    @Test
    fun run() {
        val a = compose.activity
        waitFor("registered") { LicenseManager.isRegistered }
        println("REQ: ${server.requests}")
        println("STATUS: ${LicenseManager.getLocalStatus()} banner=${LicenseManager.bannerText} color=${Integer.toHexString(LicenseManager.bannerColor)} filesDir=${a.filesDir}")
        compose.onNodeWithText(LicenseManager.bannerText).assertExists()
        val open = ServerSocket(0)
        a.onMainAction(MainAction.ImportConfig("trojan://pw@127.0.0.1:${open.localPort}#one"))
        waitFor("imported") { MmkvManager.decodeServerList().isNotEmpty() }
        val guid = MmkvManager.decodeServerList().first()
        compose.onNodeWithText("one").performClick()
        compose.waitForIdle()
        println("SELECTED: ${a.run { MmkvManager.getSelectServer() }} == $guid")
        compose.onNodeWithContentDescription(a.getString(R.string.acc_start)).performClick()
        compose.waitForIdle()
        val app = a.application
        val started = shadowOf(app).nextStartedService
        println("STARTED SERVICE: $started extras=${started?.extras?.keySet()}")
        val ctl = Robolectric.buildService(V2RayVpnService::class.java, started).create().startCommand(0, 1)
        waitFor("running") { a.let { it.onMainAction(MainAction.Search("")); true } && CoreEngine.isRunning() }
        compose.waitForIdle()
        println("CORE CONFIG tunFd=${CoreEngine.tunFd}\n${CoreEngine.config}")
        compose.onNodeWithText(a.getString(R.string.connection_connected)).assertExists()
        compose.onNodeWithContentDescription(a.getString(R.string.acc_stop)).assertExists()
        println("NOTIFS: ok running")
        // delay test on open port
        compose.onNodeWithText(a.getString(R.string.connection_connected)).performClick()
        waitFor("delay") { compose.onAllNodesWithText("Success", substring = true).fetchSemanticsNodes().isNotEmpty() || compose.onAllNodesWithText(a.getString(R.string.connection_test_fail)).fetchSemanticsNodes().isNotEmpty() }
        println("DELAY open: ${MmkvManager.decodeServerTestDelayMillis(guid)}")
        open.close()
        compose.onNodeWithContentDescription(a.getString(R.string.acc_stop)).performClick()
        compose.waitForIdle()
        println("STOPPED SERVICE: ${shadowOf(app).nextStoppedService}")
        ctl.destroy()
        waitFor("stopped") { compose.onAllNodesWithText(a.getString(R.string.connection_not_connected)).fetchSemanticsNodes().isNotEmpty() }
        println("CORE running after stop: ${CoreEngine.isRunning()}")
        // closed port delay
        a.onMainAction(MainAction.TestCurrentServer)
        waitFor("delay2") { compose.onAllNodesWithText(a.getString(R.string.connection_test_fail)).fetchSemanticsNodes().isNotEmpty() }
        println("DELAY closed: ${MmkvManager.decodeServerTestDelayMillis(guid)}")
        // expired
        MMKV.mmkvWithID("LICENSE").encode("trial_end_millis", System.currentTimeMillis() - 1000)
        println("EXPIRED STATUS: ${LicenseManager.getLocalStatus()} ${LicenseManager.bannerText}")
        compose.onNodeWithContentDescription(a.getString(R.string.acc_start)).performClick()
        compose.waitForIdle()
        println("AFTER EXPIRED START: service=${shadowOf(app).nextStartedService} activity=${shadowOf(app).nextStartedActivity} act2=${shadowOf(a).nextStartedActivity}")
    }

    companion object {
        lateinit var server: LicenseServerStub
        @BeforeClass @JvmStatic fun up() { server = LicenseServerStub(); System.setProperty("ang.license.url", server.url) }
        @AfterClass @JvmStatic fun down() { server.close() }
    }
}
