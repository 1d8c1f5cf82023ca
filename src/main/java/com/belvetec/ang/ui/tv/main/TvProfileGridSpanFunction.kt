/*
 * Adapts a span function that takes an index and a row into the scope-and-index span lambda a lazy
 * grid expects, looking the row up in items.
 */
package com.belvetec.ang.ui.tv.main

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.belvetec.ang.ui.mobile.main.component.ServerRowUiModel

internal class TvProfileGridSpanFunction(
    private val span: LazyGridItemSpanScope.(index: Int, item: Any) -> GridItemSpan,
    private val items: List<ServerRowUiModel>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, index, items[index])
}
