/*
 * Action that publishes a subscription's guid and URL into shared state, so a share flow observing
 * it can react.
 */
package com.belvetec.ang.ui.mobile

import androidx.compose.runtime.MutableState
import com.belvetec.ang.dto.entities.SubscriptionCache

internal class ShareTargetAction(
    private val subCache: SubscriptionCache,
    private val shareTarget: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        shareTarget.value = Pair(
            subCache.guid,
            subCache.subscription.url
        )
    }
}
