package com.belvetec.ang.dto.entities

/** A subscription together with its guid, as listed on the subscription settings screen. */
data class SubscriptionCache(
    val guid: String,
    val subscription: SubscriptionItem,
)
