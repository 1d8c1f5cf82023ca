/*
 * Renders one row of a drag-reorderable subscription list. It picks the subscription at the given
 * index, wraps it in a reorderable item keyed by guid, and hands everything to SubSettingListItem
 * with the scope that has drag support.
 */
package com.belvetec.ang.ui.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.vm.SubscriptionsViewModel
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState

@Composable
internal fun LazyItemScope.SubSettingLazyItem(
    items: List<SubscriptionCache>,
    index: Int,
    reorderableState: ReorderableLazyListState,
    viewModel: SubscriptionsViewModel,
    onSubUpdate: (String) -> Unit,
    onEditSub: (String) -> Unit,
    confirmRemove: Boolean,
    onRemoveSub: (String) -> Unit,
    shareTarget: MutableState<Pair<String, String>?>,
    removeTarget: MutableState<SubscriptionDeleteTarget?>
) {
    // The index must be valid for items, or this throws.
    val subCache: SubscriptionCache = items[index]
    // The key given to ReorderableItem has to match the key the lazy list uses for this row, so
    // each guid must be unique in the list.
    ReorderableItem(
        reorderableState,
        subCache.guid,
    ) { isDragging ->
        SubSettingListItem(
            scope = this,
            isDragging = isDragging,
            subCache = subCache,
            viewModel = viewModel,
            onSubUpdate = onSubUpdate,
            onEditSub = onEditSub,
            confirmRemove = confirmRemove,
            onRemoveSub = onRemoveSub,
            shareTarget = shareTarget,
            removeTarget = removeTarget
        )
    }
}
