/*
 * Builds QR code images with zxing and feeds them to ScannerActivity through its file chooser,
 * played by the test. In the main path, the main screen starts the scanner for a result. The
 * scanner decodes the picked image, and its result intent is handed back to the main screen, which
 * imports the link. A blank image and a file that does not exist must both give the
 * decoding-failed toast while the scanner stays open.
 */
package com.belvetec.ang.ui.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belvetec.ang.R
import com.belvetec.ang.idleUntil
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.mobile.main.MainActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Picking an image in the scanner decodes its QR code and hands the text back as SCAN_RESULT. */
@RunWith(RobolectricTestRunner::class)
class ScannerActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** A PNG of [text] as a QR code (zxing's encoder), or a blank white one when [text] is null. */
    private fun png(text: String?): Uri {
        // The image is 300 by 300 pixels, with one pixel per matrix cell.
        val size = 300
        // A null text gives no matrix, so every pixel below is white.
        val matrix = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, size, size) }
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until size) for (y in 0 until size) {
            // A set matrix cell is drawn black and every other pixel white.
            image.setRGB(x, y, if (matrix?.get(x, y) == true) 0x000000 else 0xFFFFFF)
        }
        // Written to the activity's cache dir, so a file: Uri points to it.
        val file = File.createTempFile("code", ".png", compose.activity.cacheDir)
        ImageIO.write(image, "png", file)
        return Uri.fromFile(file)
    }

    /**
     * setup() runs the activity's lifecycle up to resumed before it is returned.
     */
    private fun openScanner(intent: Intent): Activity = Robolectric.buildActivity(ScannerActivity::class.java, intent).setup().get()

    /** Picks [image] through the scanner's file chooser. */
    private fun pick(scanner: Activity, image: Uri) {
        compose.onNodeWithContentDescription(scanner.getString(R.string.acc_select_image)).performClick()
        val chooser = shadowOf(scanner).nextStartedActivityForResult
        // The chooser must ask for content; its request is then answered with the image as data.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        shadowOf(scanner).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(image))
    }

    @Test
    fun scannedShareLinkIsImportedByTheMainScreen() {
        val main = compose.activity
        val link = "vless://b831381d-6324-4d53-ad4f-8cda48b30811@example.com:443?security=tls&type=tcp#ScanMe"
        compose.onNodeWithContentDescription(main.getString(R.string.menu_item_add_config)).performClick()
        compose.onNodeWithText(main.getString(R.string.menu_item_import_config_qrcode)).performClick()
        // The scan is started for a result, so the scanner's answer can be handed back to main
        // below.
        val scan = shadowOf(main).nextStartedActivityForResult
        assertEquals(ScannerActivity::class.java.name, scan.intent.component?.className)

        val scanner = openScanner(scan.intent)
        pick(scanner, png(link))
        // The scanner finishes itself after a successful decode, so the test waits for that before
        // reading its result.
        idleUntil { scanner.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        val result = shadowOf(scanner).resultIntent
        assertEquals(link, result.getStringExtra("SCAN_RESULT"))

        // Main receives the scanner's intent as the answer to its own request.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, result)
        // The import lands in the store and the main screen's list shows it.
        idleUntil { compose.onAllNodesWithText("ScanMe").fetchSemanticsNodes().isNotEmpty() }
        // Exactly one profile named ScanMe, so the link is imported once.
        assertEquals(1, MmkvManager.decodeServerList().count { MmkvManager.decodeServerConfig(it)?.remarks == "ScanMe" })
    }

    @Test
    fun imageWithoutCodeOrUnreadableGivesDecodingFailed() {
        // Opened directly, with no caller waiting for a result.
        val scanner = openScanner(Intent(compose.activity, ScannerActivity::class.java))
        val blank = png(null)
        // This file is never written, so the chooser returns a Uri that cannot be read.
        val missing = Uri.fromFile(File(compose.activity.cacheDir, "missing.png"))
        for (image in listOf(blank, missing)) {
            // Cleared each round, so the toast checked is the one this image produced.
            ShadowToast.reset()
            pick(scanner, image)
            idleUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(scanner.getString(R.string.toast_decoding_failed), ShadowToast.getTextOfLatestToast())
            // A failed decode leaves the scanner open for another try.
            assertFalse(scanner.isFinishing)
        }
    }
}
