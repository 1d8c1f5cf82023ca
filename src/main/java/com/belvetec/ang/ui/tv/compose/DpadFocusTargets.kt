package com.belvetec.ang.ui.tv.compose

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
