/*
 * Adapts an index-and-row key function into the index-only key lambda that a lazy grid expects.
 */
package com.belvetec.ang.ui.tv.main

import com.belvetec.ang.ui.mobile.main.component.ServerRowUiModel

internal class TvProfileGridKeyFunction(
    private val key: (index: Int, item: ServerRowUiModel) -> Any,
    private val items: List<ServerRowUiModel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
