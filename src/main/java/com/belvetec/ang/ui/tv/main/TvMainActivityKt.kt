@file:JvmName("TvMainActivityKt")

package com.belvetec.ang.ui.tv.main

import kotlin.math.roundToInt

/**
 * Rounds to the nearest whole pixel: 12.5 gives 13.0, 12.4 gives 12.0; NaN throws.
 */
internal fun pixelAlignedScrollDistance(distance: Float): Float = distance.roundToInt().toFloat()
