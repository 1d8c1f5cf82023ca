package com.belvetec.ang.dto.entities

/** A subscription definition, stored in MMKV as JSON under its guid. */
data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var enabled: Boolean = true,
    val addedTime: Long = System.currentTimeMillis(),
    /** Time of the last successful update, 0 when never updated. */
    var lastUpdated: Long = 0L,
    /** Usage info read from the last update's response headers. */
    var usageInfo: SubscriptionUsageInfo? = null,
)
