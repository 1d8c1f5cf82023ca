package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GridItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, ServerRowUiModel) -> GridItemSpan,
    private val items: List<ServerRowUiModel>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Adds the item at index p2 to the grid's span callback; p2 must be within items.
     */
    override fun invoke(
        p1: LazyGridItemSpanScope,
        p2: Int,
    ): GridItemSpan = span(p1, p2, items[p2])
}
