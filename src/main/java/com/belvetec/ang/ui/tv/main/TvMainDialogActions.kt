/*
 * Holds the callbacks for bulk deletion and for an action on a profile row.
 */
package com.belvetec.ang.ui.tv.main

import com.belvetec.ang.ui.mobile.main.component.ServerRowUiModel

internal class TvMainDialogActions(
    val bulkDelete: (TvBulkDeleteTarget) -> Unit,
    val profileAction: (ProfileRowAction, ServerRowUiModel, String?) -> Unit,
)
