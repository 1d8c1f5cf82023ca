/*
 * Scrolls vertically first, then horizontally, from the latest text layout; does nothing until a
 * layout exists.
 */
package com.belvetec.ang.ui.mobile.server

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.Density

/**
 * Scrolls both scroll states so that the cursor stays visible,
 * keeping [EditorConstants.SCROLL_PADDING] between it and the viewport edges.
 */
internal suspend fun scrollToCursor(
    cursor: Triple<TextRange, Int, Int>,
    verticalScroll: ScrollState,
    density: Density,
    horizontalScroll: ScrollState,
    textLayoutResult: MutableState<TextLayoutResult?>,
) {
    // Only the selection start is used; the triple's two Int components are ignored here.
    val selection = cursor.first
    val cursorOffset = selection.start
    val result = textLayoutResult.value ?: return
    val textLength = result.layoutInput.text.length
    // An offset equal to the text length is allowed, so a caret at the very end still scrolls.
    if (textLength == 0 || cursorOffset < 0 || cursorOffset > textLength) return

    val cursorLine = result.getLineForOffset(cursorOffset)
    val lineTop = result.getLineTop(cursorLine)
    val lineBottom = result.getLineBottom(cursorLine)
    val viewportHeight = verticalScroll.viewportSize

    // A zero viewport means the scroll container has not been measured yet, so vertical scrolling
    // is skipped.
    if (viewportHeight > 0) {
        val currentScroll = verticalScroll.value
        val paddingPx = with(density) { EditorConstants.SCROLL_PADDING.toPx() }
        val vTarget =
            when {
                // Example: scroll 100, viewport 500, padding 20px, line bottom 590 exceeds 580,
                // giving target 590 - 500 + 20 = 110.
                lineBottom > currentScroll + viewportHeight - paddingPx -> {
                    (lineBottom - viewportHeight + paddingPx).toInt()
                }
                lineTop < currentScroll + paddingPx -> {
                    (lineTop - paddingPx).toInt()
                }
                else -> null
            }
        if (vTarget != null) {
            // Clamped because lineTop minus padding can go below zero on the first line.
            verticalScroll.animateScrollTo(vTarget.coerceIn(0, verticalScroll.maxValue))
        }
    }

    val cursorX = result.getHorizontalPosition(cursorOffset, usePrimaryDirection = true)
    val viewportWidth = horizontalScroll.viewportSize

    if (viewportWidth > 0) {
        val currentHScroll = horizontalScroll.value
        val paddingPx = with(density) { EditorConstants.SCROLL_PADDING.toPx() }

        val hTarget =
            when {
                // Example: scroll 200, padding 20, cursorX 210 is under 220, so target becomes
                // 190.
                cursorX < currentHScroll + paddingPx -> (cursorX - paddingPx).toInt().coerceAtLeast(0)
                cursorX > currentHScroll + viewportWidth - paddingPx -> {
                    (cursorX - viewportWidth + paddingPx).toInt().coerceAtMost(horizontalScroll.maxValue)
                }
                else -> null
            }
        if (hTarget != null) {
            // Each branch already clamped its own bound, so no further clamping is needed.
            horizontalScroll.animateScrollTo(hTarget)
        }
    }
}
