package com.belvetec.ang.ui.mobile

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.enums.PermissionType
import com.belvetec.ang.ui.mobile.base.HelperBaseComponentActivity
import com.belvetec.ang.vm.ScannerViewModel
import kotlinx.coroutines.launch

/**
 * Activity that encapsulates the entire QR code scanning flow.
 */
class ScannerActivity : HelperBaseComponentActivity() {

    // Scoped ViewModel for this activity
    private val viewModel: ScannerViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observeViewModel()
        // This runs on every creation, including recreation, so the permission check and scan
        // start are repeated each time.
        startScan()
    }

    /**
     * Observes events from the ViewModel and handles them.
     */
    private fun observeViewModel() {
        lifecycleScope.launch {
            // Collection is cancelled when the activity drops below STARTED and restarted when it
            // returns, so scan results are only acted on while the activity is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.viewModelEvent.collect { event ->
                    when (event) {
                        is ScannerViewModel.ScannerViewModelEvent.ScanResult -> {
                            finished(event.text)
                        }
                    }
                }
            }
        }
    }

    @Composable
    override fun ScreenContent() {
        val scanState by viewModel.scanState.collectAsStateWithLifecycle()

        ScannerScreen(
            uiState = scanState,
            onBackClicked = { finish() },
            onChooserClicked = { showFileChooser() },
            onScanClicked = { startScan() },
            onScanStopClicked = { viewModel.stopScan() },
            onScanResult = { result -> finished(result) }
        )
    }

    /**
     * Checks for camera permissions, requests them if necessary,
     * and if granted, starts the scanning process.
     */
    private fun startScan() {
        // The view model starts scanning only once permission is granted.
        checkAndRequestPermission(PermissionType.CAMERA) { viewModel.startScan() }
    }

    /**
     * Returns the scanned QR code result to the parent activity and closes this activity.
     */
    private fun finished(text: String) {
        val intent = Intent()
        // Callers read the result under this exact key.
        intent.putExtra("SCAN_RESULT", text)
        // The result must be set before finish() so it reaches the caller.
        setResult(android.app.Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Opens a file chooser to select an image from the gallery,
     * then passes it to the ViewModel for decoding.
     */
    private fun showFileChooser() {
        launchFileChooser(mimeType = "image/*") { uri ->
            if (uri != null) {
                viewModel.decodeQrCodeFromUri(uri, contentResolver)
            }
        }
    }
}
