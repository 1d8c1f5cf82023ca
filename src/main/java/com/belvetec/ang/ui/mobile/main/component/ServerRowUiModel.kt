package com.belvetec.ang.ui.mobile.main.component

import com.belvetec.ang.dto.entities.ProfileItem

/**
 * Display model of one server row.
 */
data class ServerRowUiModel(
    val guid: String,
    val remarks: String,
    val profile: ProfileItem,
    /** Short mark of the profile's subscription; blank when it belongs to none. */
    val subscriptionBadge: String,
    /** Address and port as shown under the name. */
    val statistics: String,
    val typeDescription: String,
    /** Last measured delay: 0 untested, below 0 failed. */
    val testDelayMillis: Long,
)

/**
 * The rows of one group as currently filtered by the search.
 */
data class ServerGroupUiState(
    val groupId: String = "",
    val rows: List<ServerRowUiModel> = emptyList(),
) {
    /** Reordering is offered only on this group's own rows and never while searching. */
    fun canReorder(groupId: String, searchQuery: String): Boolean =
        groupId == this.groupId && searchQuery.isBlank() && rows.size > 1
}
