/*
 * Attaches D-pad and pointer reordering to one item. Focus changes, preview key events and
 * combinedClickable all feed the item's DpadReorderState, and only a Click result runs the latest
 * action. A per-item coroutine promotes a press to moving after the system long-press timeout when
 * no key-down carries the long-press flag. Activation keys are consumed in every phase. Arrow and
 * Back keys are consumed only while this item is moving, so normal focus navigation works
 * otherwise.
 */
package com.belvetec.ang.ui.tv.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalViewConfiguration
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A mutable holder, so the remembered job can be replaced or cancelled from the event lambdas.
 */
private class LongPressTimer(var job: Job? = null)

/**
 * A short press of the D-pad centre (or a pointer click) runs [action]; a long press starts moving
 * the item through [DpadReorderItem.state]. While it moves, the arrow keys move it, and the next
 * press (or Back) drops it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun Modifier.dpadLongPressToMove(item: DpadReorderItem, action: () -> Unit): Modifier {
    /**
     * Events read the item's current index and callbacks rather than those captured at first
     * composition.
     */
    val currentItem by rememberUpdatedState(item)
    val currentAction by rememberUpdatedState(action)
    val longPressMillis = LocalViewConfiguration.current.longPressTimeoutMillis
    val scope = rememberCoroutineScope()
    val timer = remember { LongPressTimer() }
    var focused by remember { mutableStateOf(false) }
    val onResult = { result: DpadReorderActivation ->
        if (result == DpadReorderActivation.Click) currentAction()
    }
    return this
        .onFocusChanged {
            focused = it.isFocused
            // Losing focus stops the timer and abandons a press that is not yet moving. A move
            // already under way continues.
            if (!focused) {
                timer.job?.cancel()
                currentItem.state.cancelPendingPress(currentItem.key)
            }
        }
        .onPreviewKeyEvent { event ->
            if (!focused) return@onPreviewKeyEvent false
            val current = currentItem
            val state = current.state
            val native = event.nativeKeyEvent
            if (event.isDpadActivation()) {
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        onResult(
                            state.onActivationKeyDown(
                                current.key,
                                current.index,
                                native.isLongPress,
                                native.eventTime,
                                DPAD_REPEAT_GUARD_MILLIS,
                            ),
                        )
                        // Only the first key-down of a fresh press starts the timer, so repeats do
                        // not restart it and postpone promotion.
                        if (state.phase == DpadReorderPhase.Pressed && native.repeatCount == 0) {
                            timer.job?.cancel()
                            timer.job = scope.launch {
                                delay(longPressMillis)
                                // The state checks the key and phase again, so a timer that
                                // outlives its press does nothing.
                                state.onLongPressTimeout(current.key)
                            }
                        }
                    }
                    KeyEventType.KeyUp -> {
                        // Cancelled first, so a release before the timeout cannot still promote
                        // the press.
                        timer.job?.cancel()
                        onResult(state.onActivationKeyUp(current.key, native.eventTime, DPAD_REPEAT_GUARD_MILLIS, native.isCanceled))
                    }
                }
                return@onPreviewKeyEvent true
            }
            if (!state.isMoving(current.key)) return@onPreviewKeyEvent false
            val direction = when (event.key) {
                Key.DirectionUp -> DpadReorderDirection.Up
                Key.DirectionDown -> DpadReorderDirection.Down
                Key.DirectionLeft -> DpadReorderDirection.Left
                Key.DirectionRight -> DpadReorderDirection.Right
                Key.Back -> {
                    // Back drops the item on release. Both its down and up are consumed, so Back
                    // does not also navigate while the item is moving.
                    if (event.type == KeyEventType.KeyUp) state.onDropRequest(current.key)
                    return@onPreviewKeyEvent true
                }
                else -> return@onPreviewKeyEvent false
            }
            // Each arrow key-down, repeats included, moves the item one step. Key-ups are consumed
            // without moving it.
            if (event.type == KeyEventType.KeyDown) {
                state.move(direction, current.itemCount, current.targetIndex, current.onMove)
            }
            true
        }
        .combinedClickable(
            interactionSource = null,
            indication = null,
            onLongClick = { currentItem.let { it.state.onPointerLongPress(it.key, it.index) } },
            onClick = { onResult(currentItem.state.onPointerClick(currentItem.key)) },
        )
}
