package com.belvetec.ang.ui.mobile.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

class EditorFocus(private val onFocused: (String) -> Unit) {
    private val targets = mutableMapOf<String, FocusRequester>()

    /**
     * A null, unregistered or disposed id returns false, which lets the caller fall back.
     */
    fun restore(id: String?): Boolean {
        val target = targets[id] ?: return false
        target.requestFocus()
        return true
    }

    @Composable
    fun target(requester: FocusRequester = remember { FocusRequester() }): Modifier {
        // The composite key hash is stable for the same call site across recreation, so a saved id
        // can match this target again.
        val id = currentCompositeKeyHash.toString()
        DisposableEffect(id, requester) {
            targets[id] = requester
            // Removes only if still mapped to this requester, so a newer registration under the
            // same id survives.
            onDispose { targets.remove(id, requester) }
        }

        return Modifier.focusRequester(requester).onFocusChanged { state ->
            if (state.isFocused) onFocused(id)
        }
    }
}
