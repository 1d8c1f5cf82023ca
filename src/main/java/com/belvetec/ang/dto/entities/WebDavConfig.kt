package com.belvetec.ang.dto.entities

/** WebDAV backup target settings. */
data class WebDavConfig(
    val baseUrl: String = "",
    val username: String? = null,
    val password: String? = null,
    val remoteBasePath: String? = "/",
)
