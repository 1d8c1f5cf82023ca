package com.belvetec.ang.dto

/** One server group shown as a tab: a subscription id (empty for "all") and its title. */
data class GroupMapItem(
    val id: String,
    val remarks: String,
)
