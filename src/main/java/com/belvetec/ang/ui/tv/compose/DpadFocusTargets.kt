package com.belvetec.ang.ui.tv.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.launch

/**
 * Keeps one target object per key and reuses it across snapshots of the key list.
 */
internal class DpadFocusTargets<K : Any, T : Any> {
    private val targets = mutableMapOf<K, T>()

    fun snapshot(
        keys: List<K>,
        create: () -> T,
    ): Map<K, T> {
        // Forget keys that are no longer listed; a key that comes back later gets a fresh target
        // from create.
        targets.keys.retainAll(keys.toSet())
        return keys.associateWith { key ->
            targets.getOrPut(key) { create() }
        }
    }
}

/** One focus-target object per key, kept across list changes. */
@Composable
fun <K : Any, T : Any> rememberDpadFocusTargets(keys: List<K>, create: () -> T): Map<K, T> {
    val targets = remember { DpadFocusTargets<K, T>() }
    return remember(keys) { targets.snapshot(keys, create) }
}

/**
 * A focus request for lazy items: when the requester is not attached (its item is not composed),
 * the item holding it (its index in [orders]) is scrolled in with [scrollTo] and focus follows.
 * Returns false only for a requester that no item holds.
 */
@Composable
fun rememberLazyDpadFocus(
    orders: List<List<FocusRequester>>,
    scrollTo: suspend (Int) -> Unit,
): (FocusRequester) -> Boolean {
    val scope = rememberCoroutineScope()
    val currentOrders by rememberUpdatedState(orders)
    val currentScrollTo by rememberUpdatedState(scrollTo)
    return remember(scope) {
        { requester ->
            if (requester.tryRequestFocus()) {
                true
            } else {
                val index = currentOrders.indexOfFirst { requester in it }
                if (index >= 0) {
                    scope.launch {
                        currentScrollTo(index)
                        requestFocusWhenReady(requester)
                    }
                }
                index >= 0
            }
        }
    }
}
