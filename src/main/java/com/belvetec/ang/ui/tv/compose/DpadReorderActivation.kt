/*
 * The outcome of a reorder event, which tells the caller whether to click, start a move or drop
 * the item.
 */
package com.belvetec.ang.ui.tv.compose

internal enum class DpadReorderActivation {
    None,
    Click,
    StartedMoving,
    Dropped,
}
