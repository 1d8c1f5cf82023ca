/*
 * Two horizontal steps: toward the previous item or toward the next item.
 */
package com.belvetec.ang.ui.tv.compose

internal enum class DpadHorizontalDirection {
    Previous,
    Next,
}
