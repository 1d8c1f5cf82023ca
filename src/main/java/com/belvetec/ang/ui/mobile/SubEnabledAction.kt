/*
 * Builds the enabled-switch handler for one subscription: it passes the new flag to the view model
 * as an update under the same guid.
 */
package com.belvetec.ang.ui.mobile

import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.vm.SubscriptionsViewModel

internal class SubEnabledAction(
    private val subCache: SubscriptionCache,
    private val viewModel: SubscriptionsViewModel,
): (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // The flag is set on the result of copy(), and that object is what gets passed to update.
        val newSub = subCache.subscription.copy()
        newSub.enabled = enabled
        viewModel.update(
            subCache.guid,
            newSub
        )
    }
}
