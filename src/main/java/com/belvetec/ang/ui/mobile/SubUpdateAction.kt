/*
 * Adapts one subscription's update callback into a no-argument action that passes its guid.
 */
package com.belvetec.ang.ui.mobile

import com.belvetec.ang.dto.entities.SubscriptionCache

internal class SubUpdateAction(
    private val onSubUpdate: (String) -> Unit,
    private val subCache: SubscriptionCache,
): () -> Unit {
    override fun invoke() {
        onSubUpdate(subCache.guid)
    }
}
