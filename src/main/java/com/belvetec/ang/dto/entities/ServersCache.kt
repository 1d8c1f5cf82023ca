package com.belvetec.ang.dto.entities

/** A stored server with its guid, as listed on the main screen. */
data class ServersCache(
    val guid: String,
    val profile: ProfileItem,
)
