/*
 * Adapts a single subscription's edit callback into a no-argument action that passes the
 * subscription's guid.
 */
package com.belvetec.ang.ui.mobile

import com.belvetec.ang.dto.entities.SubscriptionCache

internal class EditSubAction(
    private val onEditSub: (String) -> Unit,
    private val subCache: SubscriptionCache,
) : () -> Unit {
    override fun invoke() {
        onEditSub(subCache.guid)
    }
}
