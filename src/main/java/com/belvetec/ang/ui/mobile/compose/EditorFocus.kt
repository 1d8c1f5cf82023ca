/*
 * Saves which editor field last held focus, and whether input was in keyboard mode, in saveable
 * state so both come back after recreation. Fields register through EditorFocus.target(), keyed by
 * their composite key hash; rememberEditorFocus waits one frame for that registration, then
 * restores the mode and refocuses the saved field, or the fallback.
 */
package com.belvetec.ang.ui.mobile.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager

class EditorFocus(private val onFocused: (String) -> Unit) {
    /**
     * Maps composite-key-hash ids to the requesters of fields now in composition; entries are
     * added and removed by the effect in target.
     */
    private val targets = mutableMapOf<String, FocusRequester>()

    fun restore(id: String?): Boolean {
        // A null or unregistered id returns false so the caller can fall back.
        val target = targets[id] ?: return false
        target.requestFocus()
        return true
    }

    @Composable
    fun target(requester: FocusRequester = remember { FocusRequester() }): Modifier {
        val id = currentCompositeKeyHash.toString()
        DisposableEffect(id, requester) {
            targets[id] = requester
            // Removes the entry only if it still holds this requester, so a newer registration
            // under the same id survives.
            onDispose { targets.remove(id, requester) }
        }

        return Modifier.focusRequester(requester).onFocusChanged { state ->
            if (state.isFocused) onFocused(id)
        }
    }
}

val LocalEditorFocus: ProvidableCompositionLocal<EditorFocus?> = compositionLocalOf { null }

/**
 * Keeps editor focus and input mode across rotation.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun rememberEditorFocus(fallback: FocusRequester? = null): EditorFocus {
    val target = rememberSaveable { mutableStateOf<String?>(null) }
    val keyboard = rememberSaveable { mutableStateOf(false) }
    // Read once at first composition, so these hold the values saved before recreation, not later
    // updates.
    val focusedTarget = remember { target.value }
    val keyboardMode = remember { keyboard.value }
    val inputModeManager = LocalInputModeManager.current
    val editorFocus = remember(inputModeManager) {
        EditorFocus {
            target.value = it
            keyboard.value = inputModeManager.inputMode == InputMode.Keyboard
        }
    }

    LaunchedEffect(editorFocus) {
        // Wait one frame so the targets have registered
        withFrameNanos { }

        if (keyboardMode) inputModeManager.requestInputMode(InputMode.Keyboard)
        if (!editorFocus.restore(focusedTarget)) fallback?.requestFocus()
    }

    return editorFocus
}
