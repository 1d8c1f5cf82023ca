/*
 * Opens AboutActivity through the compose rule and checks it in order. The version line must
 * include the core's version, and the source-code row must fire an https view intent. The licence
 * dialog must open and close, and the translators row must lead to a working TranslatorsActivity.
 */
package com.belvetec.ang.ui.mobile

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.belvetec.ang.R
import com.belvetec.ang.ui.TranslatorsActivity
import libcore.CoreEngine
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** About shows the version with the core's, opens a project link, the licences and the translators. */
@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<AboutActivity>()

    @Test
    fun aboutShowsVersionOpensLinkLicencesAndTranslators() {
        val activity = compose.activity
        // A substring match, because the line holds the app's version with the core's in
        // parentheses.
        compose.onNodeWithText("(${CoreEngine.VERSION})", substring = true).assertIsDisplayed()

        compose.onNodeWithText(activity.getString(R.string.title_source_code)).performClick()
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https", link.data?.scheme)

        compose.onNodeWithText(activity.getString(R.string.title_oss_license)).performScrollTo().performClick()
        compose.onNodeWithText(activity.getString(R.string.action_ok)).performClick()
        // Pressing OK has to remove the dialog, so its button must no longer exist.
        compose.onNodeWithText(activity.getString(R.string.action_ok)).assertDoesNotExist()

        compose.onNodeWithText(activity.getString(R.string.title_translators)).performScrollTo().performClick()
        val translators = shadowOf(activity).nextStartedActivity
        assertEquals(TranslatorsActivity::class.java.name, translators.component?.className)
        // The click only records the intent; the test builds TranslatorsActivity from it so its
        // screen actually shows.
        Robolectric.buildActivity(TranslatorsActivity::class.java, translators).setup()
        // The entry at index 1 of language_select must be on screen.
        compose.onNodeWithText(activity.resources.getStringArray(R.array.language_select)[1]).assertIsDisplayed()
    }
}
