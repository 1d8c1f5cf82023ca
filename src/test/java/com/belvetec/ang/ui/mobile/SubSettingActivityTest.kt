/*
 * Drives the subscription list and editor screens under Robolectric and checks the results both on
 * screen and in MmkvManager's stored state. Tests seed subscriptions either through the editor or
 * directly with encodeSubscription. They then open SubSettingActivity inside `list`, which closes
 * the scenario once its block returns. Update requests go to a SubscriptionServerStub on loopback,
 * and toastAfter returns the message that an action raises. Compose queries only reach a screen
 * while its ActivityScenario is open, so each check sits inside the launch that shows that screen.
 */
package com.belvetec.ang.ui.mobile

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.toastAfter
import com.belvetec.ang.stubs.SubscriptionServerStub
import com.belvetec.ang.vm.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The subscription list as a user drives it: add, update, disable, remove. */
@RunWith(RobolectricTestRunner::class)
class SubSettingActivityTest {
    /**
     * The empty rule launches nothing itself, so each query works on whichever scenario the test
     * has open at that moment.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Returns the stored remarks in stored order, so removals are checked against storage and not
     * only against the rows on screen.
     */
    private fun remarks() = MmkvManager.decodeSubscriptions().map { it.subscription.remarks }

    /**
     * Because `use` closes the scenario after the block, each later launch builds a fresh list
     * from storage, as the second launch in the remove test needs.
     */
    private fun list(block: () -> Unit) = ActivityScenario.launch(SubSettingActivity::class.java).use { block() }

    @Test
    fun addedSubscriptionUpdatesFromItsUrlAndShowsItsProfilesAndUsage() {
        // The stub's body holds two socks lines, and it sends two response headers. Upload plus
        // download (1000000 + 2000000) is expected to show as 3.00 MB of the 10000000 total, and
        // the title header should appear as the row text "Stub plan".
        SubscriptionServerStub(
            "socks://dXNlcjpwYXNz@127.0.0.1:1080#stub-a\nsocks://dXNlcjpwYXNz@127.0.0.1:1081#stub-b\n",
            mapOf("subscription-userinfo" to "upload=1000000; download=2000000; total=10000000", "profile-title" to "Stub plan"),
        ).use { server ->
            var editor: Intent? = null
            // Tapping Add only records a started intent on the shadow. The editor is therefore
            // launched by hand from that intent in its own scenario.
            ActivityScenario.launch(SubSettingActivity::class.java).use { sc ->
                compose.onNodeWithContentDescription("Add subscription").performClick()
                // This runs before the first scenario closes, so `editor` holds the intent by the
                // time the next launch reads it.
                sc.onActivity { editor = shadowOf(it).nextStartedActivity }
            }
            // The `!!` fails the test if Add started no activity.
            ActivityScenario.launch<SubEditActivity>(editor!!).use {
                compose.onNodeWithText("Sub setting remarks").performTextInput("Loop")
                compose.onNodeWithText("Sub setting url").performTextInput(server.url)
                compose.onNodeWithContentDescription("Save").performClick()
            }
            // single() fails unless Save stored exactly one subscription.
            val guid = MmkvManager.decodeSubscriptions().single().guid

            list {
                val update = compose.onNodeWithContentDescription("Update subscription")
                assertEquals("Subscription updated", toastAfter { update.performClick() })
                compose.onNodeWithText("Stub plan").assertExists()
                compose.onNodeWithText("Traffic: 3.00 MB / 10.00 MB").assertExists()
            }
            // One hit shows that the update fetched the URL exactly once.
            assertEquals(1, server.hits)
            // The imported profiles are listed under the subscription's guid, in the order of the
            // body's lines.
            val names = MmkvManager.decodeServerList(guid).map { MmkvManager.decodeServerConfig(it)?.remarks }
            assertEquals(listOf("stub-a", "stub-b"), names)
        }
    }

    @Test
    fun unreachableUrlGivesAFailureMessage() {
        // The stub is closed at once, so its URL points at a port with no listener and the update
        // request fails.
        val closed = SubscriptionServerStub("").also { it.close() }
        // The subscription is stored directly, without the editor, and the list shows it when it
        // launches.
        MmkvManager.encodeSubscription("", SubscriptionItem(remarks = "Dead", url = closed.url))
        list {
            val update = compose.onNodeWithContentDescription("Update subscription")
            assertEquals("Subscription update failed", toastAfter { update.performClick() })
        }
    }

    @Test
    fun disabledSubscriptionIsLeftOutOfTheUpdateDialog() {
        MmkvManager.encodeSubscription("", SubscriptionItem(remarks = "One", url = "http://127.0.0.1:9/a"))
        MmkvManager.encodeSubscription("", SubscriptionItem(remarks = "Two", url = "http://127.0.0.1:9/b"))
        list {
            // The first toggle belongs to the first stored row, "One". The final assertion on
            // enabled flags shows that tapping it disables that subscription.
            compose.onAllNodes(isToggleable())[0].performClick()
            compose.onNodeWithContentDescription("More").performClick()
            compose.onNodeWithText("Update subscriptions…").performClick()
            // The list rows show both; the dialog adds a row only for the enabled one.
            compose.onAllNodesWithText("Two").assertCountEquals(2)
            // "One" is disabled, so it matches only its list row.
            compose.onAllNodesWithText("One").assertCountEquals(1)
        }
        // The toggle's change is persisted, not just drawn: the stored flags read false for "One"
        // and true for "Two".
        assertEquals(listOf(false, true), MmkvManager.decodeSubscriptions().map { it.subscription.enabled })
    }

    @Test
    fun removeAsksFirstOnlyWhenConfirmRemoveIsOn() {
        MmkvManager.encodeSubscription("", SubscriptionItem(remarks = "One", url = "http://127.0.0.1:9/a"))
        MmkvManager.encodeSubscription("", SubscriptionItem(remarks = "Two", url = "http://127.0.0.1:9/b"))
        list {
            // PREF_CONFIRM_REMOVE has not been set yet, so the first Delete icon removes "One"
            // without asking.
            compose.onAllNodesWithContentDescription("Delete")[0].performClick()
            assertEquals(listOf("Two"), remarks())
        }
        // The setting is written between the two launches, so the second list reads it when it
        // starts.
        MmkvManager.encodeSettings(MainViewModel.PREF_CONFIRM_REMOVE, true)
        list {
            // Only "Two" is left, so there is a single Delete icon. With confirm on, tapping it
            // only opens the dialog, which is why the stored list is unchanged.
            compose.onNodeWithContentDescription("Delete").performClick()
            assertEquals(listOf("Two"), remarks())
            // The dialog's button is matched by its text "Delete", while the icon was matched by
            // content description.
            compose.onNodeWithText("Delete").performClick()
            assertEquals(emptyList<String>(), remarks())
        }
    }
}
