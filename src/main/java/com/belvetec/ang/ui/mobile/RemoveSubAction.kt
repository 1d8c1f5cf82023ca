/*
 * Builds the remove action for one subscription: it either asks for confirmation first or removes
 * at once.
 */
package com.belvetec.ang.ui.mobile

import androidx.compose.runtime.MutableState
import com.belvetec.ang.dto.entities.SubscriptionCache

internal class RemoveSubAction(
    private val confirmRemove: Boolean,
    private val subCache: SubscriptionCache,
    private val onRemoveSub: (String) -> Unit,
    private val removeTarget: MutableState<SubscriptionDeleteTarget?>,
) : () -> Unit {
    override fun invoke() {
        // With confirmation on, no removal happens here; setting removeTarget records the guid and
        // remarks for a confirmation step to read.
        if (confirmRemove) {
            removeTarget.value = SubscriptionDeleteTarget(
                guid = subCache.guid,
                name = subCache.subscription.remarks
            )
        } else {
            onRemoveSub(subCache.guid)
        }
    }
}
