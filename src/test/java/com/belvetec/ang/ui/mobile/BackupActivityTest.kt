/*
 * Seeds two profiles before each test and drives BackupActivity's menus. choose() returns the
 * toast the action leaves, which tests compare with "Success", "Failure" or a count message.
 * Local-file backups are played through the shadow content resolver: an output stream is
 * registered for the backup and an input stream for the restore, both at the same document. WebDAV
 * runs against a stub server, and cleanup is checked against a profile list trimmed on purpose.
 */
package com.belvetec.ang.ui.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.toastAfter
import com.belvetec.ang.stubs.WebDavServerStub
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Backup and restore through BackupScreen and its view model; the document picker is played by the test. */
@RunWith(RobolectricTestRunner::class)
class BackupActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<BackupActivity>()

    /**
     * The one document both directions use; what it reads or writes depends on which stream the
     * test registered for it.
     */
    private val doc = Uri.parse("content://docs/backup.zip")

    @Before
    fun importTwo() {
        // Two profiles, alpha and beta, stored in that order.
        AngConfigManager.importBatchConfig(
            "socks://dXNlcjpwYXNz@127.0.0.1:1080#alpha\nsocks://dXNlcjpwYXNz@127.0.0.1:1081#beta", "", false
        )
    }

    /**
     * Profile remarks in list order, or null for an id with no stored config.
     */
    private fun names() = MmkvManager.decodeServerList().map { MmkvManager.decodeServerConfig(it)?.remarks }

    /** Picks [location] in the backup or restore list; for a local file answers the picker with [doc]. */
    private fun choose(menu: String, location: String): String? = toastAfter {
        compose.onNodeWithText(menu).performClick()
        compose.onNodeWithText(location).performClick()
        val activity = compose.activity
        if (location == "Local file") {
            // The picker request is answered with RESULT_OK and doc as its data; this stands in
            // for the user choosing a file.
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(doc))
        }
    }

    @Test
    fun localBackupThenRestoreBringsBackADeletedProfile() {
        // The backup's bytes land in memory and are replayed as the restore's input further down.
        val file = ByteArrayOutputStream()
        shadowOf(compose.activity.contentResolver).registerOutputStream(doc, file)
        assertEquals("Success", choose("Configuration backup", "Local file"))

        // Index 1 is beta; it is deleted so the restore has something to bring back.
        MmkvManager.removeServer(MmkvManager.decodeServerList()[1])
        assertEquals(listOf("alpha"), names())

        shadowOf(compose.activity.contentResolver).registerInputStream(doc, ByteArrayInputStream(file.toByteArray()))
        assertEquals("Success", choose("Configuration restore", "Local file"))
        assertEquals(listOf("alpha", "beta"), names())
    }

    @Test
    fun restoreOfAFileThatIsNoBackupFailsAndKeepsTheProfiles() {
        // Bytes that are no backup archive make the restore fail without touching the stored list.
        shadowOf(compose.activity.contentResolver).registerInputStream(doc, ByteArrayInputStream("hello".toByteArray()))
        assertEquals("Failure", choose("Configuration restore", "Local file"))
        assertEquals(listOf("alpha", "beta"), names())
    }

    @Test
    fun webDavSettingsShowInTheSummaryAndCarryABackupThere() {
        WebDavServerStub().use { dav ->
            compose.onNodeWithText("Webdav config setting").performClick()
            compose.onNodeWithText("Webdav url").performTextInput(dav.baseUrl)
            compose.onNodeWithText("Webdav user").performTextInput("user")
            // Replacement rather than input, so the field's earlier text is not kept in front of
            // "backups".
            compose.onNodeWithText("Webdav remote path").performTextReplacement("backups")
            compose.onNodeWithText("Save config").performClick()
            compose.onNodeWithText(dav.baseUrl).assertExists()

            assertEquals("Success", choose("Configuration backup", "WebDAV"))
            // The backup arrives under the remote path as backup_ng.zip, and it is the only file
            // there.
            assertEquals(setOf("/backups/backup_ng.zip"), dav.files.keys)

            // This time alpha, at index 0, is removed, and the restore must return both names in
            // their old order.
            MmkvManager.removeServer(MmkvManager.decodeServerList()[0])
            assertEquals("Success", choose("Configuration restore", "WebDAV"))
            assertEquals(listOf("alpha", "beta"), names())
        }
    }

    @Test
    fun cleanupRemovesOnlyUnlistedProfilesAfterConfirmation() {
        // Only the first id stays listed; beta's config remains stored but unlisted, and it is the
        // one entry cleanup removes.
        MmkvManager.encodeServerList(MmkvManager.decodeServerList().take(1))
        compose.onNodeWithText("Profile storage cleanup").performClick()
        assertEquals("Removed 1 unused profile entries", toastAfter { compose.onNodeWithText("Delete").performClick() })
        assertEquals(listOf("alpha"), names())
    }
}
