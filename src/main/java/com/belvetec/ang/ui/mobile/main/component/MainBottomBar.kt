/*
 * Draws the main screen's bottom bar: a rounded pill that shows a status text and a round
 * start/stop button at its right end. Tapping the pill sends MainAction.TestCurrentServer, and
 * tapping the button sends MainAction.ToggleService. The text shrinks step by step until it fits
 * two lines. When the button is pressed while the service is stopped, its icon spins. The spin
 * angle is reset to zero whenever isRunning turns false.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belvetec.ang.R
import com.belvetec.ang.ui.mobile.compose.colorFabActive
import com.belvetec.ang.ui.mobile.compose.colorFabInactiveDark
import com.belvetec.ang.ui.mobile.compose.colorFabInactiveLight
import com.belvetec.ang.ui.mobile.main.MainAction

import kotlinx.coroutines.launch

/**
 * Used as the button's size, and with 4dp added it sets the bar's minimum height.
 */
private val KNOB_SIZE = 56.dp
private val BAR_MAX_WIDTH = 480.dp
/**
 * The text starts at 14sp and shrinks by 1sp per layout pass down to 10sp, so it takes at most
 * four extra passes.
 */
private const val TEXT_MAX_SP = 14f
private const val TEXT_MIN_SP = 10f
/**
 * Line height is this factor times the current font size. It is also used to size the bar for two
 * lines at the largest font.
 */
private const val TEXT_LINE_HEIGHT_FACTOR = 1.3f

@Composable
fun MainBottomBar(
    displayText: String,
    isRunning: Boolean,
    isDarkTheme: Boolean,
    onAction: (MainAction) -> Unit,
    modifier: Modifier = Modifier
) {
    // This scope is needed because the spin is started from the click callback, which is not a
    // composable context.
    val coroutineScope = rememberCoroutineScope()
    // Holds the icon's rotation in degrees. It is remembered, so a spin survives recomposition.
    val rotationAnimatable = remember { Animatable(0f) }
    val layoutDirection = LocalLayoutDirection.current

    // Keyed on isRunning, so this also runs on first composition. Setting the angle back to 0 when
    // stopped lets the next 0→720 spin start fresh.
    LaunchedEffect(isRunning) {
        if (!isRunning) {
            rotationAnimatable.snapTo(0f)
        }
    }

    val fabSize = KNOB_SIZE

    val density = LocalDensity.current
    // Height of two text lines at the largest font size
    val textBlockHeightDp = with(density) { (TEXT_MAX_SP * TEXT_LINE_HEIGHT_FACTOR * 2).sp.toDp() }
    // With a font scale of 1: two lines are 14 × 1.3 × 2 = 36.4dp, plus 20dp = 56.4dp. The other
    // option is 4 + 56 = 60dp, so the bar is 60dp high.
    val barHeight = maxOf(4.dp + fabSize, textBlockHeightDp + 10.dp * 2)
    // With the default sizes this is (60 − 56) / 2 = 2dp. It is used for both the button's end gap
    // and the text's right-side reserve.
    val fabVPad = (barHeight - fabSize) / 2f

    Box(
        modifier = modifier
            .widthIn(max = BAR_MAX_WIDTH)
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 14.dp)
    ) {
        // Forcing left-to-right keeps CenterEnd and padding(end) on the right edge, so the button
        // stays on the right in right-to-left locales too.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(barHeight)
            ) {
                // This pill fills the bar behind everything else. The button is declared later, so
                // it sits on top and receives its own taps.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .shadow(elevation = 3.dp, shape = CircleShape)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                        .clickable { onAction(MainAction.TestCurrentServer) }
                )

                // Brings back the caller's direction so the text aligns and reads correctly.
                // absolutePadding ignores direction, so its right padding (56 + 2 + 8 = 66dp by
                // default) always keeps the text clear of the button.
                CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .fillMaxWidth()
                            .absolutePadding(
                                left = 20.dp,
                                right = fabSize + fabVPad + 8.dp,
                            ),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // Keyed on displayText, so every new text starts again at 14sp before any
                        // shrinking.
                        val textSize = remember(displayText) { mutableFloatStateOf(TEXT_MAX_SP) }
                        Text(
                            text = displayText,
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontSize = textSize.floatValue.sp,
                                lineHeight = (textSize.floatValue * TEXT_LINE_HEIGHT_FACTOR).sp,
                                lineHeightStyle = LineHeightStyle(
                                    alignment = LineHeightStyle.Alignment.Center,
                                    trim = LineHeightStyle.Trim.None
                                )
                            ),
                            textAlign = TextAlign.Start,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            modifier = Modifier.semantics { contentDescription = displayText },
                            onTextLayout = { result ->
                                // Shrink the font one step per layout pass until the text fits
                                if (result.hasVisualOverflow && textSize.floatValue > TEXT_MIN_SP) {
                                    // Changing this state triggers another layout pass. If the
                                    // text still overflows at 10sp, the loop stops and the
                                    // ellipsis cuts it off.
                                    textSize.floatValue = (textSize.floatValue - 1f).coerceAtLeast(TEXT_MIN_SP)
                                }
                            }
                        )
                    }
                }

                // The spin starts only when going from stopped to started: two turns (720°) over
                // 3000ms. The action is sent right away in every case, because launch does not
                // wait for the animation.
                FloatingActionButton(
                    onClick = {
                        if (!isRunning) {
                            coroutineScope.launch {
                                rotationAnimatable.animateTo(
                                    targetValue = 360f * 2,
                                    animationSpec = tween(durationMillis = 3000)
                                )
                            }
                        }
                        onAction(MainAction.ToggleService)
                    },
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = fabVPad)
                        .size(fabSize),
                    shape = CircleShape,
                    containerColor = if (isRunning) colorFabActive
                        else if (isDarkTheme) colorFabInactiveDark else colorFabInactiveLight,
                ) {
                    // The icon and its accessibility label both follow isRunning, so they always
                    // swap together.
                    val painter = painterResource(
                        if (isRunning) R.drawable.ic_stop_24dp else R.drawable.ic_play_24dp
                    )
                    val description = stringResource(
                        if (isRunning) R.string.acc_stop else R.string.acc_start
                    )
                    // The angle is read inside the graphicsLayer block, so each animation frame
                    // updates the layer without recomposing the icon.
                    Icon(
                        painter = painter,
                        contentDescription = description,
                        modifier = Modifier
                            .size(24.dp)
                            .graphicsLayer { rotationZ = rotationAnimatable.value },
                        tint = Color.White
                    )
                }
            }
        }
    }
}
