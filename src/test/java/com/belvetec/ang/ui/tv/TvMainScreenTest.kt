/*
 * Drives TvMainActivity under Robolectric in a landscape television configuration by feeding raw
 * KeyEvents, and reads focus back from Compose semantics. The single test imports four profiles,
 * walks focus from the toolbar through the tabs into the list, selects a profile, reorders one
 * with a long press, deletes one through a confirm dialog, and opens settings. Every key press
 * ends with idle(), which waits for Compose and advances the main looper so that posted work and
 * timers run before the next assertion.
 */
package com.belvetec.ang.ui.tv

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.tv.main.TvMainActivity
import com.belvetec.ang.ui.tv.settings.TvSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The TV main screen driven with D-pad keys: toolbar → tabs → profiles, select, reorder, delete, settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvMainScreenTest {
    /**
     * An empty compose rule attaches to whatever activity ActivityScenario launches and does not
     * start one itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<TvMainActivity>

    /**
     * Compose settles first. Then the main looper advances by millis so posted delays fire, and
     * Compose settles again for the recomposition those delays cause.
     */
    private fun idle(millis: Long = 300) {
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.waitForIdle()
    }

    /** Presses [code] in the focused window (the dialog when one shows); [holdMillis] makes it a long press. */
    private fun press(code: Int, holdMillis: Long = 0) {
        scenario.onActivity { activity ->
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            // When a dialog is showing, keys go to it and not to the activity behind it.
            val send: (KeyEvent) -> Boolean = dialog?.let { it::dispatchKeyEvent } ?: activity::dispatchKeyEvent
            val down = SystemClock.uptimeMillis()
            send(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
            // For a long press, the looper first advances by the hold time. Then a repeat down
            // (repeat count 1) with FLAG_LONG_PRESS is sent before the up, sharing the original
            // down time.
            if (holdMillis > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis))
                send(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS))
            }
            send(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        }
        idle()
    }

    /** The label of the focused element of the top window. */
    private fun focused(): String {
        // last() takes the most recently added focused node, which is the top window's node when a
        // dialog is open.
        val node = compose.onAllNodes(isFocused()).fetchSemanticsNodes().last()
        val text = node.config.getOrElseNullable(SemanticsProperties.Text) { null }
        val description = node.config.getOrElseNullable(SemanticsProperties.ContentDescription) { null }
        // Returns the first entry of the Text list, or of the content description when the node
        // has no text. A node with neither makes first() throw.
        return (text ?: description).orEmpty().first().toString()
    }

    /**
     * Polls up to 100 times, sleeping 20 ms of real time and idling 100 ms of looper time between
     * tries, so work on other threads can finish. The final assertTrue reports the failure.
     */
    private fun awaitTrue(condition: () -> Boolean) {
        repeat(100) {
            if (condition()) return
            Thread.sleep(20)
            idle(100)
        }
        assertTrue(condition())
    }

    private fun remarks() = MmkvManager.decodeServerList().map { MmkvManager.decodeServerConfig(it)?.remarks }

    @Test
    fun mainPathWithDpad() {
        val links = (1..4).joinToString("\n") { "socks://dXNlcjpwYXNz@10.0.0.$it:1080#p$it" }
        scenario = ActivityScenario.launch(TvMainActivity::class.java)
        scenario.use {
            // The import happens after launch, so the activity is recreated before focus is first
            // checked on Start.
            AngConfigManager.importBatchConfig(links, "", true)
            scenario.recreate()
            idle()
            assertEquals("Start", focused())

            press(KeyEvent.KEYCODE_DPAD_DOWN)
            assertEquals("Default", focused())
            press(KeyEvent.KEYCODE_DPAD_DOWN)
            // awaitTrue is used because the list rows may appear after the tab is focused.
            // startsWith allows for a label that carries more than the remark.
            awaitTrue { focused().startsWith("p1") }
            press(KeyEvent.KEYCODE_DPAD_DOWN)
            press(KeyEvent.KEYCODE_DPAD_CENTER)
            // Center on the second row makes p2 the selected server.
            assertEquals("p2", MmkvManager.decodeServerConfig(MmkvManager.getSelectServer()!!)?.remarks)

            // Long press starts the move, Down moves one place, the next press drops it.
            press(KeyEvent.KEYCODE_DPAD_CENTER, holdMillis = 700)
            press(KeyEvent.KEYCODE_DPAD_DOWN)
            // One Down while moving swaps p2 and p3 in the stored order.
            awaitTrue { remarks() == listOf("p1", "p3", "p2", "p4") }
            press(KeyEvent.KEYCODE_DPAD_CENTER)
            assertTrue(focused().startsWith("p2"))

            // p4's Delete button, confirm: focus lands on the neighbour.
            press(KeyEvent.KEYCODE_DPAD_DOWN)
            // From the p4 row, three Right presses reach its Delete button.
            repeat(3) { press(KeyEvent.KEYCODE_DPAD_RIGHT) }
            assertEquals("Delete", focused())
            press(KeyEvent.KEYCODE_DPAD_CENTER)
            // The first Center opened the confirm dialog, whose focused button is also labelled
            // Delete. From here press() sends keys to that dialog.
            assertEquals("Delete", focused())
            press(KeyEvent.KEYCODE_DPAD_CENTER)
            // The removal runs on a background thread; wait for the list to drop the row.
            awaitTrue { focused().startsWith("p2") }
            // p4 is gone, and the remaining rows keep the reordered order.
            assertEquals(listOf("p1", "p3", "p2"), remarks())

            // Back to the toolbar, then settings.
            press(KeyEvent.KEYCODE_BACK)
            assertEquals("Start", focused())
            // From Start, Right then Center opens settings. The intent is checked with
            // nextStartedActivity.
            press(KeyEvent.KEYCODE_DPAD_RIGHT)
            press(KeyEvent.KEYCODE_DPAD_CENTER)
            scenario.onActivity {
                assertEquals(TvSettingsActivity::class.java.name, shadowOf(it).nextStartedActivity.component?.className)
            }
        }
    }
}
