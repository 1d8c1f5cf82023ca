package com.belvetec.ang.ui.mobile

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.enums.PermissionType
import com.belvetec.ang.ui.mobile.base.HelperBaseComponentActivity
import com.belvetec.ang.ui.mobile.compose.AppTopBar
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
        setResult(RESULT_OK, intent)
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

/**
 * The scanner: the camera preview while scanning, a button to start or stop it, and a picker for
 * an image to decode instead. A code the preview reads goes to [onScanResult].
 */
@Composable
fun ScannerScreen(
    uiState: ScannerUiState,
    onBackClicked: () -> Unit,
    onChooserClicked: () -> Unit,
    onScanClicked: () -> Unit,
    onScanStopClicked: () -> Unit,
    onScanResult: (String) -> Unit,
) {
    val scanning = uiState == ScannerUiState.ACTIVE
    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.menu_item_scan_qrcode),
                onBackClick = onBackClicked,
                actions = {
                    IconButton(onClick = onChooserClicked) {
                        Icon(painterResource(R.drawable.ic_image_24dp), stringResource(R.string.acc_select_image))
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = if (scanning) onScanStopClicked else onScanClicked) {
                Icon(
                    painter = painterResource(if (scanning) R.drawable.ic_stop_24dp else R.drawable.ic_scan_24dp),
                    contentDescription = stringResource(if (scanning) R.string.acc_stop_scanner else R.string.acc_start_scanner),
                )
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            if (scanning) CameraPreview(Modifier.fillMaxSize(), onScanResult)
        }
    }
}
