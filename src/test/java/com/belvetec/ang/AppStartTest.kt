package com.belvetec.ang

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.belvetec.ang.ui.mobile.main.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts on its launcher activity and the main screen shows its group tabs and bottom bar. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun mainScreenShowsGroupTabsAndBottomBar() {
        val activity = compose.activity
        compose.onNodeWithText(activity.getString(R.string.group_default)).assertIsDisplayed()
        compose.onNodeWithText(activity.getString(R.string.connection_not_connected)).assertIsDisplayed()
        compose.onNodeWithContentDescription(activity.getString(R.string.acc_start)).assertIsDisplayed()
    }
}
