package com.belvetec.ang.ui.mobile.main

import com.belvetec.ang.dto.LocateTarget
import com.belvetec.ang.dto.entities.ProfileItem

/**
 * The user intents of the main screen (phone and TV), handled by [MainActivity.onMainAction].
 */
sealed interface MainAction {
    /** Starts the service with the selected profile, or stops it when running. */
    data object ToggleService : MainAction

    /** Measures the delay of the current profile; the result goes to the status text. */
    data object TestCurrentServer : MainAction

    data class SelectServer(val guid: String) : MainAction

    data class SelectGroup(val index: Int) : MainAction

    /** Moves [fromGuid] to the place of [toGuid] inside group [groupId]. */
    data class MoveServer(val groupId: String, val fromGuid: String, val toGuid: String) : MainAction

    data class RemoveServer(val guid: String) : MainAction

    data class EditServer(val guid: String, val profile: ProfileItem) : MainAction

    data class ShareQRCode(val guid: String) : MainAction

    data class ShareClipboard(val guid: String) : MainAction

    data class ShareFullContent(val guid: String) : MainAction

    data object DismissQRCodeDialog : MainAction

    data class Search(val query: String) : MainAction

    /** Asks the list of the selected profile's group to scroll to it. */
    data object LocateSelected : MainAction

    data class LocateHandled(val target: LocateTarget) : MainAction

    /** Imports share links (pasted or scanned) as profiles of no subscription. */
    data class ImportConfig(val text: String) : MainAction
}
