/*
 * Calls SettingsViewModel's two observatory validators directly. A valid input comes back trimmed
 * as the value to store, and an invalid one returns null and shows a toast with the matching
 * message.
 */
package com.belvetec.ang.vm

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The observatory validators both settings screens store through. */
@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val viewModel = SettingsViewModel(app)

    /**
     * The main looper is idled so a toast posted there is shown before it is read. The reset makes
     * the next check see only its own toast.
     */
    private fun assertRefused(result: String?, toast: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(result)
        assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
    }

    @Test
    fun durationKeepsDurationsTrimmedAndRefusesTheRest() {
        // Accepted forms include combined units, fractions, milliseconds, and surrounding spaces,
        // which are trimmed.
        for ((input, stored) in listOf("3m" to "3m", " 30s " to "30s", "1h30m" to "1h30m", "1.5h" to "1.5h", "500ms" to "500ms")) {
            assertEquals(stored, viewModel.validateObservatoryDuration(input))
        }
        // Refused forms are a bare number, a space before the unit, a negative value, a unit
        // alone, an empty string, and the unit "d".
        for (bad in listOf("abc", "3", "", "3 m", "-3m", "m", "3d")) {
            assertRefused(viewModel.validateObservatoryDuration(bad), R.string.toast_invalid_observatory_duration)
        }
    }

    @Test
    fun samplingKeepsPositiveCountsOnly() {
        assertEquals("2", viewModel.validateObservatorySampling("2"))
        // " 03" is stored as "3". Zero, negative numbers, text, empty input and a value with a
        // unit are refused.
        assertEquals("3", viewModel.validateObservatorySampling(" 03"))
        for (bad in listOf("0", "-1", "x", "", "2s")) {
            assertRefused(viewModel.validateObservatorySampling(bad), R.string.toast_invalid_observatory_sampling)
        }
    }
}
