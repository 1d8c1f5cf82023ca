/*
 * Supplies the TV version of the main screen. It keeps the inherited view model and action
 * handling but renders TvMainScreen instead. Its content is wrapped so that descendants reading
 * LocalBringIntoViewSpec get a PixelAlignedBringIntoViewSpec built on the inherited spec. A
 * navigation request for Settings starts TvSettingsActivity, and every other destination goes to
 * the inherited callback.
 */
package com.belvetec.ang.ui.tv.main

import android.content.Intent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import com.belvetec.ang.ui.mobile.main.MainAction
import com.belvetec.ang.ui.mobile.main.MainActivity
import com.belvetec.ang.ui.mobile.main.component.MainDestination
import com.belvetec.ang.ui.tv.settings.TvSettingsActivity
import com.belvetec.ang.vm.MainViewModel
import kotlin.math.roundToInt

class TvMainActivity : MainActivity() {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    override fun MainContent(
        mainViewModel: MainViewModel,
        onAction: (MainAction) -> Unit,
        onNavigate: (MainDestination) -> Unit,
    ) {
        val parentSpec = LocalBringIntoViewSpec.current
        val pixelAlignedSpec =
            remember(parentSpec) {
                // The spec is rebuilt only when the inherited spec changes, so focus-driven
                // scrolling keeps the same spec object across recompositions.
                PixelAlignedBringIntoViewSpec(parentSpec)
            }
        CompositionLocalProvider(LocalBringIntoViewSpec provides pixelAlignedSpec) {
            val onTvNavigate =
                remember(this, onNavigate) {
                    { destination: MainDestination ->
                        if (destination == MainDestination.Settings) {
                            startActivity(Intent(this, TvSettingsActivity::class.java))
                        } else {
                            onNavigate(destination)
                        }
                    }
                }
            TvMainScreen(
                mainViewModel = mainViewModel,
                onAction = onAction,
                onNavigate = onTvNavigate,
            )
        }
    }
}

/**
 * Rounds to the nearest whole pixel, with ties going up: 12.5 gives 13.0 and -2.5 gives -2.0.
 */
internal fun pixelAlignedScrollDistance(distance: Float): Float = distance.roundToInt().toFloat()
