/*
 * Renders one grid cell for the server row at an index. It wraps the cell in a draggable
 * reorderable item when reordering is allowed and a reorder state exists, and otherwise draws the
 * card column directly. A row counts as selected when its guid equals selectedGuid.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyGridState
import com.belvetec.ang.ui.mobile.compose.ReorderableGridItem

internal class GridItemContentLambda(
    private val items: List<ServerRowUiModel>,
    private val canReorder: Boolean,
    private val reorderableGridState: ReorderableLazyGridState?,
    private val selectedGuid: String?,
    private val actions: ServerRowActions,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val rowContent: @Composable () -> Unit = {
            ServerItemColumn(
                row = item,
                selected = item.guid == selectedGuid,
                useCardContainer = true,
                actions = actions,
            )
        }

        if (canReorder && reorderableGridState != null) {
            // The guid is the reorder key, so it must match the key the grid gives this item.
            scope.ReorderableItem(reorderableGridState, item.guid) { isDragging ->
                ReorderableGridItem(this, isDragging) { rowContent() }
            }
        } else {
            rowContent()
        }
    }
}
