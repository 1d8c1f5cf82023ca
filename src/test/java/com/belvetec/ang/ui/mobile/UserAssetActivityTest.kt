/*
 * Runs UserAssetActivity against a JDK HttpServer on a free loopback port. The server answers
 * every path with "data of " plus that path, so a file's contents show which URL produced it. The
 * single test points the geo download at the server through a system property and reloads
 * UserAssetStore. It then drives download, add-from-URL and delete through the screen, checking
 * the toast, the file on disk and the store's list after each step. Each test instance creates its
 * own server, and stop shuts it down.
 */
package com.belvetec.ang.ui.mobile

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.belvetec.ang.R
import com.belvetec.ang.idleUntil
import com.belvetec.ang.vm.MainViewModel
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

/** User assets: download the geo files, add one from a URL, remove one; all from a loopback server. */
@RunWith(RobolectricTestRunner::class)
class UserAssetActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<UserAssetActivity>()

    /**
     * Port 0 lets the system choose a free port, which `base` then reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = "data of ${exchange.requestURI.path}".toByteArray()
            // The length is sent up front from the byte count, so the client reads exactly this
            // body.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    private fun desc(id: Int) = compose.activity.getString(id)

    /** Waits for the next toast (the view models post it to the main looper). */
    private fun toast(): String {
        // idleUntil runs the looper until some toast exists, and reset clears it so the next call
        // waits for a new toast.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast().also { ShadowToast.reset() }
    }

    @Test
    fun downloadGeoFilesAddFromUrlAndRemove() {
        // The files live under the view models' Application (lifecycle's factory keeps one per process).
        val app = ViewModelProvider(compose.activity)[MainViewModel::class.java].getApplication<Application>()
        // The property is set before any download is tapped, and the geoip.dat contents check
        // below shows the files are fetched under /geo.
        System.setProperty("ang.geo.url", "$base/geo")
        UserAssetStore.reload(app) // the store keeps its list process-wide too
        val dir = UserAssetStore.assetDir(app)

        compose.onNodeWithContentDescription(desc(R.string.acc_download_file)).performClick()
        // The count 2 serves as both the plural quantity and its format argument, so the toast
        // should report both geo files.
        assertEquals(app.resources.getQuantityString(R.plurals.title_update_asset_count, 2, 2), toast())
        assertEquals("data of /geo/geoip.dat", File(dir, "geoip.dat").readText())
        compose.onNodeWithText("geosite.dat").assertExists()

        compose.onNodeWithContentDescription(desc(R.string.acc_add_asset)).performClick()
        // The URL's last segment, custom.dat, is expected to become the asset's name and its file
        // name.
        compose.onNodeWithText(desc(R.string.url)).performTextInput("$base/rules/custom.dat")
        compose.onNodeWithContentDescription(desc(R.string.acc_save)).performClick()
        assertEquals(desc(R.string.toast_success), toast())
        compose.onNodeWithText("custom.dat").assertExists()
        assertEquals("data of /rules/custom.dat", File(dir, "custom.dat").readText())

        // Edit mode shows the delete icons. Index 0 is the first listed asset, geoip.dat, as the
        // checks below confirm.
        compose.onNodeWithContentDescription(desc(R.string.acc_edit)).performClick()
        compose.onAllNodesWithContentDescription(desc(R.string.acc_delete))[0].performClick()
        compose.onNodeWithText("geoip.dat").assertDoesNotExist()
        assertFalse(File(dir, "geoip.dat").exists())
        // The store keeps the remaining assets in the order they were downloaded and added.
        assertEquals(listOf("geosite.dat", "custom.dat"), UserAssetStore.assets(app).value.map { it.remarks })
    }
}
