package com.belvetec.ang.ui.mobile

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.R

/** Drives the phone settings screen's rows by their titles, as a user taps them. */
class SettingsRows(private val compose: ComposeTestRule) {
    private fun text(id: Int): String = ApplicationProvider.getApplicationContext<Context>().getString(id)

    fun tap(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    fun tap(id: Int) = tap(text(id))

    /** Opens the list row [id] and picks its [entry]. */
    fun pick(id: Int, entry: String) { tap(id); tap(entry) }

    /** Opens the edit row [id], replaces its text with [value] and confirms. */
    fun edit(id: Int, value: String) {
        tap(id)
        compose.onNode(hasSetTextAction()).performTextReplacement(value)
        compose.onNodeWithText(text(R.string.action_ok)).performClick()
        compose.waitForIdle()
    }
}
