package com.belvetec.ang.custom

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.R
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.idleUntil
import com.belvetec.ang.license.LicenseManager
import com.belvetec.ang.service.ShadowVpnBuilder
import com.belvetec.ang.service.V2RayVpnService
import com.belvetec.ang.stubs.WebSiteStub
import com.belvetec.ang.vm.BackupViewModel
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.ShadowVpnService

/** Job 12: the service page drives the app through "AndroidBridge" in WebViewActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, WebAppInterfaceTest.ShadowDebuggingWebView::class])
class WebAppInterfaceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var activity: WebViewActivity
    private lateinit var webView: WebView
    private lateinit var bridge: WebAppInterface

    /** Waits until the app's last call into the page is [js]. */
    private fun pageGets(js: String) = idleUntil { shadowOf(webView).lastEvaluatedJavascript == "javascript:$js" }

    /** Opens the activity on the site stand-in and lets the page finish loading. */
    private fun openPage() {
        activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.webView)!!
        assertEquals(site.url, shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).webViewClient.onPageFinished(webView, site.url)
        bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as WebAppInterface
    }

    @Test
    fun restoreStaticBackupRestoresThePreCachedSiteBackup() {
        AngConfigManager.importBatchConfig(LINK, "", true)
        val guid = MmkvManager.decodeServerList().single()
        site.backupZip = BackupViewModel(app).createBackup()!!.readBytes()
        MmkvManager.removeServer(guid)
        openPage()
        val cached = File(activity.filesDir, "backups.zip")
        idleUntil { cached.isFile && cached.readBytes().contentEquals(site.backupZip) }

        bridge.restoreStaticBackup()
        pageGets("onBackupRestored(true)")
        assertEquals(listOf(guid), MmkvManager.decodeServerList())
        assertEquals("web", MmkvManager.decodeServerConfig(guid)?.remarks)

        cached.writeText("no backup")
        bridge.restoreStaticBackup()
        pageGets("onBackupRestored(false)")
    }

    @Test
    fun importAndStartWithLinkImportsStartsAfterConsentAndDisconnects() {
        idleUntil { LicenseManager.isAccessGranted }
        openPage()
        bridge.importAndStartWithLink("no profile")
        idleUntil { shadowOf(webView).lastEvaluatedJavascript.orEmpty().startsWith("javascript:updateUiForState(false, '操作失败") }
        assertTrue(MmkvManager.decodeServerList().isEmpty())

        ShadowVpnService.setPrepareResult(Intent()) // no VPN consent yet
        bridge.importAndStartWithLink(LINK)
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val start = shadowOf(app).peekNextStartedService()
        assertEquals(MmkvManager.decodeServerList().single(), start.getStringExtra(V2RayServiceManager.EXTRA_GUID))
        val service = Robolectric.buildService(V2RayVpnService::class.java, start).create().startCommand(0, 1)
        pageGets("onVpnConnected()")

        bridge.disconnect()
        assertEquals(start.component, shadowOf(app).nextStoppedService.component)
        service.destroy()
        pageGets("updateUiForState(false, '准备就绪')")
    }

    @Test
    fun aReleaseBuildKeepsTheWebViewClosedToRemoteDebugging() {
        openPage()
        assertEquals(false, ShadowDebuggingWebView.debugging)
    }

    /** Keeps what the app asks of the web view's remote debugging, which ShadowWebView drops. */
    @Implements(WebView::class)
    class ShadowDebuggingWebView : ShadowWebView() {
        companion object {
            var debugging: Boolean? = null

            @Implementation(methodName = "setWebContentsDebuggingEnabled")
            @JvmStatic
            fun keepDebugging(enabled: Boolean) {
                debugging = enabled
            }
        }
    }

    companion object {
        private const val LINK = "trojan://pw@127.0.0.1:1080#web"
        private lateinit var site: WebSiteStub
        private var previousUrl: String? = null

        @BeforeClass
        @JvmStatic
        fun startSite() {
            site = WebSiteStub(ByteArray(0))
            previousUrl = System.setProperty("ang.web.url", site.url)
        }

        @AfterClass
        @JvmStatic
        fun stopSite() {
            previousUrl?.let { System.setProperty("ang.web.url", it) }
            site.close()
        }
    }
}
