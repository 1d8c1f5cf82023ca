package com.belvetec.ang.ui.mobile

/**
 * Represents the state of the scanner screen.
 */
enum class ScannerUiState {
    /**
     * IDLE means the camera is not scanning; ACTIVE means it is.
     */
    IDLE,
    ACTIVE,
}
