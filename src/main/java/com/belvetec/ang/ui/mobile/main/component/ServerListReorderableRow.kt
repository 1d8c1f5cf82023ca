/*
 * Draws one server row inside a reorderable list item, with a divider below it in a column. The
 * row is marked selected when its guid equals selectedGuid.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.belvetec.ang.ui.mobile.compose.ItemDivider
import com.belvetec.ang.ui.mobile.compose.ReorderableListItem
import sh.calvin.reorderable.ReorderableCollectionItemScope

internal class ServerListReorderableRow(
    private val row: ServerRowUiModel,
    private val selectedGuid: String?,
    private val actions: ServerRowActions,
) {
    @Composable
    operator fun invoke(scope: ReorderableCollectionItemScope, isDragging: Boolean) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Receives the reorder scope and dragging flag from the caller. Only the row sits
            // inside this item; the divider stays outside it.
            ReorderableListItem(scope, isDragging) {
                ServerItemRow(
                    row = row,
                    selected = row.guid == selectedGuid,
                    actions = actions,
                )
            }
            ItemDivider()
        }
    }
}
