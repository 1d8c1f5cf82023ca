/*
 * The arrow-key direction that move passes to targetIndex to get the next position.
 */
package com.belvetec.ang.ui.tv.compose

internal enum class DpadReorderDirection {
    Up,
    Down,
    Left,
    Right,
}
