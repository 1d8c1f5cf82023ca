package com.belvetec.ang.dto

/** A one-shot request to scroll a group's list to one server; consumed with LocateHandled. */
data class LocateTarget(
    val groupId: String,
    val serverGuid: String,
)
