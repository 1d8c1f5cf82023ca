/*
 * Tracks whether scanning is idle or active as a read-only flow for the UI, and decodes a QR code
 * from an image picked by URI. Decoding runs on the IO dispatcher; a non-empty result is sent as a
 * ScanResult event, while an empty result or any exception shows the decoding-failed toast.
 */
package com.belvetec.ang.vm

import android.app.Application
import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.R
import com.belvetec.ang.ui.mobile.ScannerUiState
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.QRCodeDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ScannerViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Starts IDLE; setting the same value again emits nothing, since StateFlow skips equal values.
     */
    private val _scanState = MutableStateFlow(ScannerUiState.IDLE)
    val scanState: StateFlow<ScannerUiState> = _scanState.asStateFlow()

    fun startScan() {
        _scanState.value = ScannerUiState.ACTIVE
    }

    fun stopScan() {
        _scanState.value = ScannerUiState.IDLE
    }

    fun decodeQrCodeFromUri(uri: Uri, contentResolver: ContentResolver) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // use closes the stream once the bitmap is read, even if decoding throws.
                val bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }

                val result = QRCodeDecoder.syncDecodeQRCode(bitmap)
                // Both null and an empty string count as a failed decode.
                if (!result.isNullOrEmpty()) {
                    _viewModelEvent.send(ScannerViewModelEvent.ScanResult(result))
                } else {
                    toast(R.string.toast_decoding_failed)
                }
            } catch (e: Exception) {
                LogUtil.e(BuildConfig.APPLICATION_ID, "Failed to decode QR code from file", e)
                toast(R.string.toast_decoding_failed)
            }
        }
    }

    sealed interface ScannerViewModelEvent : ViewModelEvent {
        data class ScanResult(val text: String) : ScannerViewModelEvent
    }
}
