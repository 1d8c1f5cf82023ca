/*
 * Draws a subscription row: the content sits in a reorderable list item, and a divider follows.
 * Every callback and shared state is passed straight on to SubSettingItemContent, so the row's
 * edit, update, remove, share and enable actions act on the caller's state.
 */
package com.belvetec.ang.ui.mobile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.ui.mobile.compose.ItemDivider
import com.belvetec.ang.ui.mobile.compose.ReorderableListItem
import com.belvetec.ang.vm.SubscriptionsViewModel
import sh.calvin.reorderable.ReorderableCollectionItemScope

@Composable
internal fun SubSettingListItem(
    scope: ReorderableCollectionItemScope,
    isDragging: Boolean,
    subCache: SubscriptionCache,
    viewModel: SubscriptionsViewModel,
    onSubUpdate: (String) -> Unit,
    onEditSub: (String) -> Unit,
    confirmRemove: Boolean,
    onRemoveSub: (String) -> Unit,
    shareTarget: MutableState<Pair<String, String>?>,
    removeTarget: MutableState<SubscriptionDeleteTarget?>
) {
    // The scope and isDragging flag come from ReorderableItem; the wrapper uses them to style and
    // drag the row.
    ReorderableListItem(
        scope,
        isDragging,
    ) {
        SubSettingItemContent(
            subCache = subCache,
            viewModel = viewModel,
            onSubUpdate = onSubUpdate,
            onEditSub = onEditSub,
            confirmRemove = confirmRemove,
            onRemoveSub = onRemoveSub,
            shareTarget = shareTarget,
            removeTarget = removeTarget,
        )
    }
    // The divider is outside the reorderable wrapper, so it is emitted after each row in the list.
    ItemDivider()
}
