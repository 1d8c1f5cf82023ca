/*
 * Tests ServerMasqueActivity both through its UI and by calling saveServer directly. The rule
 * keeps MainActivity running while editors are built with Robolectric.buildActivity, and compose
 * queries here are expected to find the editor's fields. `type` replaces the text of a labelled
 * field, and `save` taps save, checks that the editor is finishing and tears it down. The first
 * test saves a profile, resumes the main screen so its list reloads, then opens Edit and checks
 * that the change lands under the same guid. The second feeds ServerUiState forms to saveServer to
 * check which ones are refused, with what toast, and how accepted values are stored.
 */
package com.belvetec.ang.ui.mobile.server

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.belvetec.ang.R
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.idleUntil
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.mobile.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The MASQUE editor: a new profile is saved, reopened from the main screen's Edit and changed. */
@RunWith(RobolectricTestRunner::class)
class ServerMasqueActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Labels and toasts are compared through string resources, not literals.
     */
    private fun text(id: Int) = compose.activity.getString(id)

    /** Types into the editor's field labelled [label] (replacing what it holds), as the user would. */
    private fun type(label: Int, value: String) = compose.onNodeWithText(text(label)).performTextReplacement(value)

    /** Saves through the editor's save button and closes the editor. */
    private fun save(editor: ActivityController<ServerMasqueActivity>) {
        // isFinishing shows that save accepted the form and closed the editor.
        compose.onNodeWithContentDescription(text(R.string.acc_save)).performClick()
        assertTrue(editor.get().isFinishing)
        // Driving the editor to destroyed means only one editor is alive when the next one is
        // built.
        editor.pause().stop().destroy()
    }

    @Test
    fun newProfileIsSavedThenEditedFromTheMainScreen() {
        // setup() takes the activity through create, start and resume.
        val editor = Robolectric.buildActivity(ServerMasqueActivity::class.java).setup()
        type(R.string.server_lab_remarks, "Warp")
        type(R.string.server_lab_address, "masque.example")
        type(R.string.server_lab_port, "443")
        type(R.string.server_lab_path_masque, "/old")
        type(R.string.sub_setting_request_headers, """{"X-A":"1"}""")
        save(editor)
        // single() fails unless exactly one profile was saved.
        val guid = MmkvManager.decodeServerList().single()
        val saved = MmkvManager.decodeServerConfig(guid)!!
        assertEquals(EConfigType.MASQUE, saved.configType)
        // "tls" and "h3" were never typed, so they are the values a new MASQUE profile is stored
        // with.
        assertEquals(listOf("Warp", "masque.example", "443", "/old", "tls", "h3"),
            listOf(saved.remarks, saved.server, saved.serverPort, saved.path, saved.security, saved.alpn))

        // Back on the main screen, which reloads its list on resume, Edit opens the stored profile.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // The row for the new profile appears once the resumed screen has reloaded its list.
        idleUntil { compose.onAllNodesWithText("Warp").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(text(R.string.acc_edit)).performClick()
        val edit = shadowOf(compose.activity).nextStartedActivity
        // Edit passes the profile's guid in the intent, and building the editor from that intent
        // loads the stored profile.
        assertEquals(guid, edit.getStringExtra(BaseServerActivity.EXTRA_GUID))
        val reopened = Robolectric.buildActivity(ServerMasqueActivity::class.java, edit).setup()
        // The path field showing "/old" confirms that the stored profile was loaded.
        compose.onNodeWithText("/old").assertExists()
        type(R.string.server_lab_path_masque, "/new")
        save(reopened)
        // A single guid shows that saving an edit overwrote the profile rather than adding a
        // second one.
        assertEquals(listOf(guid), MmkvManager.decodeServerList())
        assertEquals("/new", MmkvManager.decodeServerConfig(guid)!!.path)
    }

    @Test
    fun badInputIsRefused() {
        val editor = Robolectric.buildActivity(ServerMasqueActivity::class.java).setup().get()
        // The default form is valid, and each case changes one field.
        fun form(headers: String = "", alpn: String = "h2", port: String = "443") = ServerUiState(EConfigType.MASQUE).apply {
            remarks = "Warp"; address = "masque.example"; this.port = port; this.headers = headers; this.alpn = alpn
        }
        // Each bad form is paired with the string its toast must equal: a header value that is a
        // number, text that is not JSON, and port 70000.
        val refused = listOf(
            form(headers = """{"X-A":1}""") to R.string.sub_setting_request_headers,
            form(headers = "not json") to R.string.sub_setting_request_headers,
            form(port = "70000") to R.string.server_lab_port,
        )
        // After each refusal, the latest toast must name the field at fault.
        for ((state, message) in refused) {
            assertFalse(editor.saveServer(state))
            assertEquals(editor.getString(message), ShadowToast.getTextOfLatestToast())
        }
        // "h2,h3" is refused too; only the result is checked here, not the toast.
        assertFalse(editor.saveServer(form(alpn = "h2,h3")))
        // None of the refused forms stored anything.
        assertTrue(MmkvManager.decodeServerList().isEmpty())

        // An alpn with spaces, insecure true and streamSecurity "none" still save. The stored
        // profile has alpn "h2", security "tls" and insecure false.
        assertTrue(editor.saveServer(form(alpn = " h2 ").apply { insecure = true; streamSecurity = "none" }))
        val saved = MmkvManager.decodeServerConfig(MmkvManager.decodeServerList().single())!!
        assertEquals(listOf("h2", "tls", false), listOf(saved.alpn, saved.security, saved.insecure))
    }
}
