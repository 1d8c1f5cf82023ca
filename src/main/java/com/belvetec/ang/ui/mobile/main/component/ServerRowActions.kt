package com.belvetec.ang.ui.mobile.main.component

import androidx.annotation.StringRes
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.ui.mobile.main.MainAction

/**
 * The per-row callbacks of the phone server list.
 */
class ServerRowActions(
    val onSelect: (guid: String) -> Unit,
    val onMenuAction: (ServerMenuAction, ServerRowUiModel) -> Unit,
)

/**
 * One entry of a server's share or "More" menu.
 */
enum class ServerMenuAction(@StringRes val labelRes: Int) {
    ShareQRCode(R.string.share_method_qrcode),
    ShareClipboard(R.string.share_method_clipboard),
    ShareFullContent(R.string.share_method_full_content),
    Edit(R.string.action_edit),
    Delete(R.string.action_delete),
}

/**
 * The share entries of a server's menu: a complex profile has no share link, so only its full
 * content can be copied. The "More" menu adds edit and delete.
 */
fun serverMenuActions(isComplexType: Boolean, isMoreMenu: Boolean): List<ServerMenuAction> = buildList {
    if (isComplexType) {
        add(ServerMenuAction.ShareFullContent)
    } else {
        add(ServerMenuAction.ShareQRCode)
        add(ServerMenuAction.ShareClipboard)
    }
    if (isMoreMenu) {
        add(ServerMenuAction.Edit)
        add(ServerMenuAction.Delete)
    }
}

/**
 * Maps a chosen menu entry to a [MainAction]; a delete goes to [onDelete] (guid, profile name)
 * so that the caller can ask for confirmation first.
 */
fun dispatch(
    action: ServerMenuAction,
    guid: String,
    profile: ProfileItem,
    onAction: (MainAction) -> Unit,
    onDelete: (String, String) -> Unit,
) {
    when (action) {
        ServerMenuAction.ShareQRCode -> onAction(MainAction.ShareQRCode(guid))
        ServerMenuAction.ShareClipboard -> onAction(MainAction.ShareClipboard(guid))
        ServerMenuAction.ShareFullContent -> onAction(MainAction.ShareFullContent(guid))
        ServerMenuAction.Edit -> onAction(MainAction.EditServer(guid, profile))
        ServerMenuAction.Delete -> onDelete(guid, profile.remarks)
    }
}
