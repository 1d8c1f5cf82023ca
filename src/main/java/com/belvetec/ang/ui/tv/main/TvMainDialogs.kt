/*
 * Shows the TV main screen's modal dialogs around a content composable: bulk delete confirmation,
 * a per-profile action menu, single-profile delete confirmation and the QR code viewer. The
 * content gets TvMainDialogActions callbacks that only set state holders here, and each non-null
 * holder draws its dialog on the next composition. Choices made in a dialog become MainAction
 * values passed to onAction. The focus target of the row that opened a dialog goes back through
 * onRestoreFocus, so focus returns to a sensible place after the dialog closes. The QR dialog
 * follows the caller's bitmap rather than local state.
 */
package com.belvetec.ang.ui.tv.main

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.ui.mobile.main.MainAction
import com.belvetec.ang.ui.mobile.main.component.dispatch
import com.belvetec.ang.ui.mobile.main.component.serverMenuActions
import com.belvetec.ang.ui.tv.compose.TvActionDialog
import com.belvetec.ang.ui.tv.compose.TvDeleteConfirmDialog
import com.belvetec.ang.ui.tv.compose.TvQRCodeDialog

@Composable
internal fun TvMainDialogs(
    shareQRCodeBitmap: Bitmap?,
    selectedGuid: String?,
    onAction: (MainAction) -> Unit,
    onEdit: (MainAction.EditServer, TvMainFocusTarget.Profile) -> Unit,
    onRestoreFocus: (TvMainFocusTarget) -> Unit,
    content: @Composable (TvMainDialogActions) -> Unit,
) {
    // The bulk delete and share menu holders use plain remember, so they are lost on configuration
    // change, unlike the two holders below, which are saved through their Savers.
    val bulkDeleteTarget = remember { mutableStateOf<TvBulkDeleteTarget?>(null) }
    val shareTarget = remember { mutableStateOf<TvShareTarget?>(null) }
    val deleteTarget = rememberSaveable(stateSaver = TvDeleteTarget.Saver) { mutableStateOf<TvDeleteTarget?>(null) }
    // Holds the row that asked for a QR code; it is set just before ShareQRCode is dispatched so
    // that the effect below knows where to send focus.
    val qrOriginTarget = rememberSaveable(stateSaver = TvMainFocusTarget.Profile.Saver) {
        mutableStateOf<TvMainFocusTarget.Profile?>(null)
    }

    // Once the QR dialog is gone, return focus to the row that opened it.
    LaunchedEffect(shareQRCodeBitmap, qrOriginTarget.value) {
        val origin = qrOriginTarget.value
        if (shareQRCodeBitmap == null && origin != null) {
            // Clearing the origin before restoring stops this effect, which is keyed on that
            // value, from restoring focus a second time.
            qrOriginTarget.value = null
            onRestoreFocus(origin)
        }
    }

    // Confirming clears the dialog first and then dispatches the action stored in the target;
    // dismissing only clears it and does not restore focus.
    bulkDeleteTarget.value?.let { target ->
        TvDeleteConfirmDialog(
            message = stringResource(target.messageRes),
            onConfirm = {
                bulkDeleteTarget.value = null
                onAction(target.action)
            },
            onDismiss = { bulkDeleteTarget.value = null },
        )
    }

    // Which menu items appear depends on two flags: whether the profile's config type is complex,
    // and whether the menu was opened from More rather than Share.
    shareTarget.value?.let { target ->
        val actions = serverMenuActions(
            target.profile.configType.isComplexType(),
            target.origin.action == ProfileRowAction.More,
        )
        // Picking an item closes the menu before dispatch maps it. A delete request goes to the
        // trailing lambda, which opens the delete confirmation with the returned name instead of
        // removing at once.
        TvActionDialog(
            items = actions,
            label = { stringResource(it.labelRes) },
            onAction = { action ->
                shareTarget.value = null
                dispatch(
                    action,
                    target.origin.guid,
                    target.profile,
                    { mappedAction ->
                        when (mappedAction) {
                            is MainAction.EditServer -> onEdit(mappedAction, target.origin)
                            is MainAction.ShareQRCode -> {
                                qrOriginTarget.value = target.origin
                                onAction(mappedAction)
                            }
                            else -> {
                                onAction(mappedAction)
                                // Actions that open no further dialog give focus back to the
                                // origin row right away.
                                onRestoreFocus(target.origin)
                            }
                        }
                    },
                ) { _, name ->
                    deleteTarget.value = TvDeleteTarget(name, target.origin, target.neighbor)
                }
            },
            onDismissRequest = {
                shareTarget.value = null
                onRestoreFocus(target.origin)
            },
        )
    }

    deleteTarget.value?.let { target ->
        TvDeleteConfirmDialog(
            message = stringResource(R.string.confirm_delete_profile),
            name = target.name,
            onConfirm = {
                deleteTarget.value = null
                val origin = target.origin
                onRestoreFocus(
                    if (origin.guid == selectedGuid) {
                        origin
                    } else {
                        TvMainFocusTarget.AfterRemoval(origin, target.neighbor)
                    },
                )
                onAction(MainAction.RemoveServer(origin.guid))
            },
            onDismiss = {
                deleteTarget.value = null
                onRestoreFocus(target.origin)
            },
        )
    }

    // Dismissing only sends DismissQRCodeDialog; focus comes back through the effect once the
    // caller sets the bitmap to null.
    shareQRCodeBitmap?.let { bitmap ->
        TvQRCodeDialog(
            bitmap = bitmap,
            onDismissRequest = { onAction(MainAction.DismissQRCodeDialog) },
        )
    }

    content(
        TvMainDialogActions(
            bulkDelete = { bulkDeleteTarget.value = it },
            profileAction = { action, row, neighbor ->
                val origin = TvMainFocusTarget.Profile(row.guid, action)
                when (action) {
                    ProfileRowAction.More, ProfileRowAction.Share -> shareTarget.value = TvShareTarget(row.profile, origin, neighbor)
                    ProfileRowAction.Edit -> onEdit(MainAction.EditServer(row.guid, row.profile), origin)
                    ProfileRowAction.Delete -> deleteTarget.value = TvDeleteTarget(row.remarks, origin, neighbor)
                }
            },
        ),
    )
}
