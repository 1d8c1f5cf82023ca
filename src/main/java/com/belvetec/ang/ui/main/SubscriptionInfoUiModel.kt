package com.belvetec.ang.ui.main

/**
 * Structured subscription info ready for display.
 *
 * The card decides which parts to surface (hides whatever is null).
 */
data class SubscriptionInfoUiModel(
    /** Subscription title, or null when none is known. */
    val title: String?,
    val usedBytes: Long,
    val totalBytes: Long,
    /** Share of the traffic quota already used; null when there is no fraction to show. */
    val trafficFraction: Float?,
    /** Expiry as epoch millis; null when no expire date is known. */
    val expireMillis: Long?,
    val expired: Boolean,
    val supportUrl: String?,
    val webPageUrl: String?,
) {
    /** True once traffic usage reaches the warning threshold (see [TRAFFIC_WARNING_FRACTION]). */
    val trafficLow: Boolean
        get() = trafficFraction != null && trafficFraction >= TRAFFIC_WARNING_FRACTION

    /**
     * The warning compare is inclusive, so a fraction of exactly 0.9 already counts as low; a null
     * fraction never does, whatever the byte counts hold.
     */
    companion object {
        /** Traffic usage at/above which the subscription counts as running low (≥ 90%). */
        const val TRAFFIC_WARNING_FRACTION = 0.9f
    }
}
