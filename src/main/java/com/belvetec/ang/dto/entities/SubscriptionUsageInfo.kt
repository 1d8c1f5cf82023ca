package com.belvetec.ang.dto.entities

/** Traffic (bytes), expiry (epoch seconds, 0 = none), title and links from a subscription response. */
data class SubscriptionUsageInfo(
    val upload: Long = 0L,
    val download: Long = 0L,
    val total: Long = 0L,
    val expire: Long = 0L,
    val profileTitle: String? = null,
    val supportUrl: String? = null,
    val webPageUrl: String? = null,
)
