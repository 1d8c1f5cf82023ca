/*
 * Renders one lazy-list row from its index, wrapping it in a reorderable drag item when a reorder
 * state exists, and hands the row, drag-handle scope and drag flag to the caller's composable.
 */
package com.belvetec.ang.ui.tv.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.belvetec.ang.ui.mobile.main.component.ServerRowUiModel
import sh.calvin.reorderable.ReorderableCollectionItemScope
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState

internal class TvProfileListItemContent(
    private val items: List<ServerRowUiModel>,
    private val state: ReorderableLazyListState?,
    private val item: @Composable (index: Int, item: ServerRowUiModel, dragHandleScope: ReorderableCollectionItemScope?, isDragging: Boolean) -> Unit,
    private val itemModifier: (String) -> Modifier,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        val currentItem = items[index]
        // With no reorder state, the row gets a null handle scope and isDragging false.
        if (state == null) {
            this.item(index, currentItem, null, false)
        } else {
            // The row's guid is both the reorder key and the modifier lookup, so guids must be
            // unique within items.
            lazyItemScope.ReorderableItem(
                state = state,
                key = currentItem.guid,
                modifier = itemModifier(currentItem.guid),
            ) { isDragging ->
                this@TvProfileListItemContent.item(index, currentItem, this, isDragging)
            }
        }
    }
}
