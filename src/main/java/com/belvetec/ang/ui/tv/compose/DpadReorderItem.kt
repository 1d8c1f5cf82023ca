/*
 * Groups one item's shared reorder state, key, index, item count and move callbacks for
 * dpadLongPressToMove.
 */
package com.belvetec.ang.ui.tv.compose

internal class DpadReorderItem(
    val state: DpadReorderState,
    val key: Any,
    val index: Int,
    val itemCount: Int,
    val targetIndex: (Int, DpadReorderDirection) -> Int,
    val onMove: (Int, Int) -> Unit,
)
