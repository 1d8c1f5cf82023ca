package com.belvetec.ang.ui.mobile.main

import android.graphics.Bitmap
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.LocateTarget

/**
 * Snapshot of the main screen: group tabs, selection, search, layout, pending locate, service state.
 */
data class MainUiState(
    val groups: List<GroupMapItem> = emptyList(),
    val selectedGroupIndex: Int = 0,
    val selectedGuid: String? = null,
    val searchQuery: String = "",
    val doubleColumnDisplay: Boolean = false,
    val locateTarget: LocateTarget? = null,
    val isRunning: Boolean = false,
    /** Text of the bottom bar: connection state or the last test result. */
    val statusText: String = "",
    /** The QR code being shown for a shared profile, or null when no QR dialog is open. */
    val shareQRCodeBitmap: Bitmap? = null,
)
