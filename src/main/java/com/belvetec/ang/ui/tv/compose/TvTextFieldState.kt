package com.belvetec.ang.ui.tv.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.IntSize

/**
 * Editing state of one TV text field. The field is passive (a focusable overlay, reached through
 * [passiveFocusRequester], the field's own requester) until it is activated; then the inner editor
 * ([editorFocusRequester]) is editable and the IME is shown.
 */
@OptIn(ExperimentalFoundationApi::class)
@Stable
class TvTextFieldState internal constructor(
    val passiveFocusRequester: FocusRequester,
) {
    var isEditing by mutableStateOf(false)
        private set

    /** Whether the IME was shown for the current editing session. */
    var imeWasVisible by mutableStateOf(false)
        internal set

    val interactionSource = MutableInteractionSource()
    val bringIntoViewRequester = BringIntoViewRequester()
    val editorFocusRequester = FocusRequester()

    internal var measuredSize = IntSize.Zero
        private set

    /** Focus count of the nodes sharing [interactionSource]. */
    internal var focusCount = 0

    /** True while an editing session started from a focused field waits to move focus into the editor. */
    internal var moveFocusToEditor by mutableStateOf(false)

    /** Whether the current session was started from a focused field; only those end on blur or Back. */
    internal var startedFromFocus = false
        private set

    fun setMeasuredSize(size: IntSize) {
        measuredSize = size
    }

    fun beginEditing() {
        if (isEditing) return
        startedFromFocus = focusCount > 0
        moveFocusToEditor = startedFromFocus
        isEditing = true
    }

    fun finishEditing() {
        isEditing = false
        moveFocusToEditor = false
        imeWasVisible = false
    }
}

/** Creates and remembers a [TvTextFieldState] whose passive target is [focusRequester]. */
@Composable
fun rememberTvTextFieldState(focusRequester: FocusRequester): TvTextFieldState {
    val state = remember(focusRequester) { TvTextFieldState(focusRequester) }
    LaunchedEffect(state) {
        state.interactionSource.interactions.collect {
            when (it) {
                is FocusInteraction.Focus -> state.focusCount++
                is FocusInteraction.Unfocus -> state.focusCount = (state.focusCount - 1).coerceAtLeast(0)
            }
        }
    }
    return state
}
