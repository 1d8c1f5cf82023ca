package com.belvetec.ang.license

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.idleUntil
import com.belvetec.ang.stubs.LicenseServerStub
import com.tencent.mmkv.MMKV
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 13: the licence rules, with the licence server stand-in refusing everything. */
@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private val store get() = MMKV.mmkvWithID("LICENSE")

    /** Sets the stored end the way registration stores it. */
    private fun trialEndsIn(left: Duration) = store.encode("trial_end_millis", System.currentTimeMillis() + left.toMillis())

    /** The app start registers; the refused registration leaves the local trial. */
    @Before
    fun awaitRegistration() = idleUntil { store.decodeLong("trial_end_millis") > 0 }

    @Test
    fun refusedServerLeavesTheThreeDayTrialThenTheStartIsRefused() {
        assertTrue(server.requests.contains("/register"))
        var checked: LicenseStatus? = null
        CoroutineScope(Dispatchers.Main).launch { LicenseManager.checkStatusFromServer { checked = it } }
        idleUntil { checked != null }
        assertEquals(LicenseStatus("trial", 3), checked)
        assertEquals(LicenseStatus("trial", 3), LicenseManager.getLocalStatus())
        assertTrue(LicenseManager.isAccessGranted)
        assertEquals("🟡 Test period: 3 days", LicenseManager.bannerText)
        trialEndsIn(Duration.ofHours(47))
        assertEquals("🟡 Trial: 2 days left", LicenseManager.bannerText)
        trialEndsIn(Duration.ofHours(23))
        assertEquals("⚠️ Last day of trial!", LicenseManager.bannerText)

        trialEndsIn(Duration.ofMillis(-1))
        assertEquals(LicenseStatus("expired", 0), LicenseManager.getLocalStatus())
        assertEquals("🔴 Access expired", LicenseManager.bannerText)
        AngConfigManager.importBatchConfig("trojan://pw@127.0.0.1:1080#one", "", true)
        assertFalse(V2RayServiceManager.startVService(app, MmkvManager.decodeServerList().single()))
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(LicenseManager.paymentChannelUrl, shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun premiumGrantsAccessAfterTheTrialUntilItEnds() {
        trialEndsIn(Duration.ofMillis(-1))
        store.encode("is_premium", true)
        store.encode("premium_until_millis", System.currentTimeMillis() + Duration.ofDays(10).minusHours(1).toMillis())
        assertEquals(LicenseStatus("active", 10, true), LicenseManager.getLocalStatus())
        assertTrue(LicenseManager.isAccessGranted)
        assertEquals("✅ Premium active (10 days)", LicenseManager.bannerText)
        assertEquals(0xFF4CAF50.toInt(), LicenseManager.bannerColor)
        store.encode("premium_until_millis", System.currentTimeMillis() - 1)
        assertEquals("expired", LicenseManager.getLocalStatus().status)
        assertFalse(LicenseManager.isAccessGranted)
    }

    companion object {
        private lateinit var server: LicenseServerStub
        private var previousUrl: String? = null

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = LicenseServerStub()
            previousUrl = System.setProperty("ang.license.url", server.url)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            previousUrl?.let { System.setProperty("ang.license.url", it) }
            server.close()
        }
    }
}
