package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GridItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, ServerRowUiModel) -> GridItemSpan,
    private val items: List<ServerRowUiModel>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Adds the item at [index] to the grid's span callback; [index] must be within items.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, index, items[index])
}
