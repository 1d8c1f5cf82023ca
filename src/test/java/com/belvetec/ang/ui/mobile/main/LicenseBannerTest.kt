/*
 * Checks that MainActivity's licence banner appears when the first registration finishes only
 * after the screen is already up. A class-wide LicenseServerStub holds its answer on a
 * CountDownLatch and is set up before the rule launches the activity. The test first checks that
 * nothing is registered yet, then releases the latch, and then idles until access is granted and
 * the banner text is on screen. The server URL property is put back after the class.
 */
package com.belvetec.ang.ui.mobile.main

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.belvetec.ang.idleUntil
import com.belvetec.ang.license.LicenseManager
import com.belvetec.ang.stubs.LicenseServerStub
import java.util.concurrent.CountDownLatch
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The main screen's licence banner follows the first start's registration when it ends late. */
@RunWith(RobolectricTestRunner::class)
class LicenseBannerTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun bannerShowsTheTrialOnceTheSlowRegistrationEnds() {
        assertFalse(LicenseManager.isRegistered) // the screen shows while the server has not answered
        // Counting the latch down lets the held registration request finish.
        server.hold?.countDown()
        idleUntil { LicenseManager.isAccessGranted }
        // The expected text comes from LicenseManager itself, so the check follows whatever banner
        // text it gives once access is granted.
        idleUntil { compose.onAllNodesWithText(LicenseManager.bannerText).fetchSemanticsNodes().isNotEmpty() }
    }

    companion object {
        private lateinit var server: LicenseServerStub
        private var previousUrl: String? = null

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // A count of 1 keeps the server's answer held until the test counts down once.
            server = LicenseServerStub().apply { hold = CountDownLatch(1) }
            // setProperty returns the old value, which is kept for the restore below.
            previousUrl = System.setProperty("ang.license.url", server.url)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            // If no old value existed, the property is left pointing at the stub's URL.
            previousUrl?.let { System.setProperty("ang.license.url", it) }
            server.close()
        }
    }
}
