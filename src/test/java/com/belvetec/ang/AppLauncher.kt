package com.belvetec.ang

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.belvetec.ang.stubs.LicenseServerStub
import com.belvetec.ang.ui.mobile.main.MainActivity
import com.belvetec.ang.ui.tv.main.TvMainActivity
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric, as the device's launcher would: the Application, then
 * MainActivity (LAUNCHER) and TvMainActivity (LEANBACK_LAUNCHER), and prints what each first screen
 * shows. The licence server is the loopback stand-in. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        for (activity in listOf(MainActivity::class.java, TvMainActivity::class.java)) {
            ActivityScenario.launch(activity).use {
                compose.waitForIdle()
                println("=== ${activity.simpleName} ===")
                println(compose.onAllNodes(isRoot()).onFirst().printToString(Int.MAX_VALUE))
            }
        }
    }

    companion object {
        private lateinit var licenseServer: LicenseServerStub

        @BeforeClass
        @JvmStatic
        fun startServers() {
            licenseServer = LicenseServerStub()
            System.setProperty("ang.license.url", licenseServer.url)
        }

        @AfterClass
        @JvmStatic
        fun stopServers() {
            println("licence server asked: ${licenseServer.requests}")
            licenseServer.close()
        }
    }
}
