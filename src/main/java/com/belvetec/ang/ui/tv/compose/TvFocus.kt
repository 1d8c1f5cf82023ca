package com.belvetec.ang.ui.tv.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.launch

/** Frames a focus request waits for its requester to attach. */
private const val FOCUS_READY_FRAMES = 30

/** Window after a press in which trailing key repeats are ignored. */
internal const val DPAD_REPEAT_GUARD_MILLIS = 200L

/** Requests focus; false when the requester is not attached to any focus target yet. */
fun FocusRequester.tryRequestFocus(): Boolean =
    try {
        requestFocus()
        true
    } catch (e: IllegalStateException) {
        false
    }

/**
 * Waits until [requester] is attached and requests focus; falls back to [fallback] the same way.
 * The request is repeated one frame later: a window that takes focus in between gives it to its
 * first focusable item.
 */
suspend fun requestFocusWhenReady(requester: FocusRequester, fallback: FocusRequester? = null): Boolean {
    for (candidate in listOfNotNull(requester, fallback)) {
        repeat(FOCUS_READY_FRAMES) {
            if (candidate.tryRequestFocus()) {
                withFrameNanos { }
                return candidate.tryRequestFocus()
            }
            withFrameNanos { }
        }
    }
    return false
}

internal fun KeyEvent.isDpadActivation(): Boolean =
    key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter

private fun KeyEvent.isKeyDown(): Boolean = type == KeyEventType.KeyDown

/** The reading-order direction of a left/right key, or null for other keys. */
private fun KeyEvent.horizontalDirection(rtl: Boolean): DpadHorizontalDirection? = when (key) {
    Key.DirectionRight -> if (rtl) DpadHorizontalDirection.Previous else DpadHorizontalDirection.Next
    Key.DirectionLeft -> if (rtl) DpadHorizontalDirection.Next else DpadHorizontalDirection.Previous
    else -> null
}

private val DpadHorizontalDirection.step: Int
    get() = if (this == DpadHorizontalDirection.Next) 1 else -1

/** Draws the D-pad focus outline (rounded by [shape]) and attaches [focusRequester]. */
@Composable
fun Modifier.dpadFocusOutline(
    focusRequester: FocusRequester? = null,
    enabled: Boolean = true,
    shape: Dp = 12.dp,
    enabledFillColor: Color? = null,
): Modifier {
    var focused by remember { mutableStateOf(false) }
    val corners = RoundedCornerShape(shape)
    val outline = MaterialTheme.colorScheme.primary
    val fill = enabledFillColor ?: MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
    return this
        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
        .onFocusChanged { focused = it.isFocused }
        .then(
            if (enabled && focused) {
                Modifier.background(fill, corners).border(2.dp, outline, corners)
            } else {
                Modifier
            },
        )
}

/** Runs [action] when Back is released on the focused element or one of its descendants. */
fun Modifier.dpadBackNavigation(enabled: Boolean, action: () -> Unit): Modifier =
    onKeyEvent { event ->
        if (!enabled || event.key != Key.Back) return@onKeyEvent false
        if (event.type == KeyEventType.KeyUp) action()
        true
    }

/** A focusable element clicked with the D-pad centre / Enter key or a pointer. */
fun Modifier.dpadClickable(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)

/** Like [dpadClickable], but a long press (key held, or pointer long press) does nothing. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Modifier.dpadShortClickable(onClick: () -> Unit): Modifier {
    val longPressMillis = LocalViewConfiguration.current.longPressTimeoutMillis
    val press = remember(longPressMillis) { DpadShortPress(longPressMillis, DPAD_REPEAT_GUARD_MILLIS) }
    val currentOnClick by rememberUpdatedState(onClick)
    var focused by remember { mutableStateOf(false) }
    return this
        .onFocusChanged {
            focused = it.isFocused
            if (!focused) press.cancel()
        }
        .onPreviewKeyEvent { event ->
            if (!focused || !event.isDpadActivation()) return@onPreviewKeyEvent false
            val native = event.nativeKeyEvent
            when (event.type) {
                KeyEventType.KeyDown -> press.down(event.key, native.eventTime, native.repeatCount > 0)
                KeyEventType.KeyUp -> if (press.up(event.key, native.eventTime, native.isCanceled)) currentOnClick()
            }
            true
        }
        .combinedClickable(
            interactionSource = null,
            indication = null,
            onLongClick = {},
            onClick = onClick,
        )
}

/**
 * Previous/next through [order] (a row, then its buttons) from [requester]; previous from the first
 * target calls [onPrevious].
 */
@Composable
fun Modifier.dpadOrderedFocusNavigation(
    requester: FocusRequester,
    order: List<FocusRequester>,
    onPrevious: () -> Unit,
): Modifier {
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    return onKeyEvent { event ->
        val direction = event.horizontalDirection(rtl) ?: return@onKeyEvent false
        if (!event.isKeyDown()) return@onKeyEvent true
        val index = order.indexOf(requester)
        if (direction == DpadHorizontalDirection.Previous && index <= 0) onPrevious() else order.getOrNull(index + direction.step)?.tryRequestFocus()
        true
    }
}

/** Up and down handled by the callbacks, which report whether they handled the key. */
fun Modifier.dpadVerticalFocusNavigation(onUp: () -> Boolean, onDown: () -> Boolean): Modifier =
    onKeyEvent { event ->
        if (!event.isKeyDown()) return@onKeyEvent false
        when (event.key) {
            Key.DirectionUp -> onUp()
            Key.DirectionDown -> onDown()
            else -> false
        }
    }

/**
 * A row's action button: up and down go to the same button of the neighbouring rows (unhandled
 * when there is none, so the row decides), previous/next through [order], and next from the last
 * button into [nextColumn].
 */
@Composable
fun Modifier.dpadRowActionNavigation(
    current: FocusRequester,
    order: List<FocusRequester>,
    upRequester: FocusRequester?,
    downRequester: FocusRequester?,
    requestFocus: (FocusRequester) -> Boolean,
    nextColumn: (() -> Boolean)?,
): Modifier {
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    return onKeyEvent { event ->
        if (!event.isKeyDown()) return@onKeyEvent false
        val index = order.indexOf(current)
        when {
            event.key == Key.DirectionUp -> upRequester?.let(requestFocus) ?: false
            event.key == Key.DirectionDown -> downRequester?.let(requestFocus) ?: false
            event.horizontalDirection(rtl) == DpadHorizontalDirection.Previous -> order.getOrNull(index - 1)?.let(requestFocus) ?: true
            event.horizontalDirection(rtl) == DpadHorizontalDirection.Next ->
                order.getOrNull(index + 1)?.let(requestFocus) ?: nextColumn?.invoke() ?: true
            else -> false
        }
    }
}

/** Previous/next through the top bar's [focusOrder] from [requester]; down calls [onMoveDown]. */
@Composable
fun Modifier.dpadTopBarFocusNavigation(
    requester: FocusRequester,
    focusOrder: List<FocusRequester>,
    onMoveDown: () -> Boolean,
): Modifier {
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    return onPreviewKeyEvent { event ->
        if (!event.isKeyDown()) return@onPreviewKeyEvent false
        val step = event.horizontalDirection(rtl)?.step ?: 0
        val index = focusOrder.indexOf(requester)
        when {
            event.key == Key.DirectionDown -> onMoveDown()
            step == 0 || index < 0 -> false
            else -> {
                // Items that are not shown (not attached) are skipped.
                var target = index + step
                while (target in focusOrder.indices && !focusOrder[target].tryRequestFocus()) target += step
                true
            }
        }
    }
}

/** The top-bar search field's wrapper: it holds the field's requester and the top-bar navigation. */
@Composable
fun Modifier.tvSearchFieldFocus(
    state: TvTextFieldState,
    focusOrder: List<FocusRequester>,
    onMoveDown: () -> Boolean,
): Modifier =
    focusRequester(state.passiveFocusRequester)
        .dpadTopBarFocusNavigation(state.passiveFocusRequester, focusOrder, onMoveDown)

/**
 * The inner editor of a TV text field: its requester, focus moved into it (with the IME) when
 * editing starts from the focused field, and the end of editing on Back or when focus leaves it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Modifier.tvTextFieldEditorFocus(state: TvTextFieldState): Modifier {
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    var editorFocused by remember { mutableStateOf(false) }
    LaunchedEffect(state, state.moveFocusToEditor) {
        if (!state.moveFocusToEditor) return@LaunchedEffect
        val focusedEditor = requestFocusWhenReady(state.editorFocusRequester)
        state.moveFocusToEditor = false
        if (focusedEditor) {
            keyboard?.show()
            state.imeWasVisible = true
            state.bringIntoViewRequester.bringIntoView(Rect(Offset.Zero, state.measuredSize.toSize()))
        }
    }
    return focusRequester(state.editorFocusRequester)
        .onFocusChanged {
            val lost = editorFocused && !it.hasFocus
            editorFocused = it.hasFocus
            if (lost && state.isEditing && state.startedFromFocus && !state.moveFocusToEditor) state.finishEditing()
        }
        .onPreviewKeyEvent { event ->
            if (event.key != Key.Back || !state.isEditing || !state.startedFromFocus) return@onPreviewKeyEvent false
            if (event.type == KeyEventType.KeyUp) {
                keyboard?.hide()
                state.finishEditing()
                scope.launch { requestFocusWhenReady(state.passiveFocusRequester) }
            }
            true
        }
}
