package com.belvetec.ang.ui.mobile.main

import android.content.ClipboardManager
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import com.belvetec.ang.R
import com.belvetec.ang.custom.WebViewActivity
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.ui.mobile.AboutActivity
import com.belvetec.ang.ui.mobile.BackupActivity
import com.belvetec.ang.ui.mobile.ScannerActivity
import com.belvetec.ang.ui.mobile.SettingsActivity
import com.belvetec.ang.ui.mobile.SubSettingActivity
import com.belvetec.ang.ui.mobile.UserAssetActivity
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.mobile.main.component.MainDestination
import com.belvetec.ang.ui.mobile.server.BaseServerActivity
import com.belvetec.ang.ui.mobile.server.ServerMasqueActivity
import com.belvetec.ang.vm.MainViewModel

/**
 * The launcher: the phone main screen. The TV build swaps only [MainContent].
 */
open class MainActivity : BaseComponentActivity() {
    protected val mainViewModel: MainViewModel by viewModels()

    private val requestVpnPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) startService()
        }

    private val scanQRCode =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val text = result.data?.getStringExtra("SCAN_RESULT")
            if (result.resultCode == RESULT_OK && !text.isNullOrEmpty()) {
                mainViewModel.onAction(MainAction.ImportConfig(text))
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainViewModel.startListenBroadcast()
    }

    override fun onResume() {
        super.onResume()
        // Profiles and subscriptions may have changed in an editor or another screen.
        mainViewModel.reloadServerList()
    }

    @Composable
    override fun ScreenContent() {
        MainContent(mainViewModel, ::onMainAction, ::navigate)
    }

    @Composable
    open fun MainContent(
        mainViewModel: MainViewModel,
        onAction: (MainAction) -> Unit,
        onNavigate: (MainDestination) -> Unit,
    ) {
        MainScreen(
            mainViewModel = mainViewModel,
            onAction = onAction,
            onNavigate = onNavigate,
            onScan = { scanQRCode.launch(Intent(this, ScannerActivity::class.java)) },
            onImportClipboard = ::importClipboard,
        )
    }

    /** Runs the actions that need the activity and hands the rest to the view model. */
    fun onMainAction(action: MainAction) {
        when (action) {
            MainAction.ToggleService -> toggleService()
            is MainAction.EditServer -> editServer(action)
            else -> mainViewModel.onAction(action)
        }
    }

    private fun toggleService() {
        if (mainViewModel.isRunning.value == true) {
            V2RayServiceManager.stopVService(this)
            return
        }
        if (mainViewModel.uiState.value.selectedGuid == null) {
            Toast.makeText(this, R.string.toast_none_data, Toast.LENGTH_SHORT).show()
            return
        }
        // Only VPN mode needs the system's VPN consent; proxy-only mode starts at once.
        val consent = if (MmkvManager.decodeSettingsString("pref_mode", "VPN") == "VPN") VpnService.prepare(this) else null
        if (consent == null) startService() else requestVpnPermission.launch(consent)
    }

    private fun startService() {
        mainViewModel.uiState.value.selectedGuid?.let { V2RayServiceManager.startVService(this, it) }
    }

    /** Opens the editor of the profile's type; types without an editor here are refused. */
    private fun editServer(action: MainAction.EditServer) {
        val editor = when (action.profile.configType) {
            EConfigType.MASQUE -> ServerMasqueActivity::class.java
            else -> null
        }
        if (editor == null) {
            Toast.makeText(this, R.string.toast_action_not_allowed, Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(Intent(this, editor).putExtra(BaseServerActivity.EXTRA_GUID, action.guid))
    }

    private fun importClipboard() {
        val text = getSystemService(ClipboardManager::class.java)?.primaryClip
            ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()
        if (text.isNullOrBlank()) {
            Toast.makeText(this, R.string.toast_none_data_clipboard, Toast.LENGTH_SHORT).show()
        } else {
            mainViewModel.onAction(MainAction.ImportConfig(text))
        }
    }

    fun navigate(destination: MainDestination) {
        val screen = when (destination) {
            MainDestination.Subscriptions -> SubSettingActivity::class.java
            MainDestination.UserAssets -> UserAssetActivity::class.java
            MainDestination.Settings -> SettingsActivity::class.java
            MainDestination.Backup -> BackupActivity::class.java
            MainDestination.WebFrontEnd -> WebViewActivity::class.java
            MainDestination.About -> AboutActivity::class.java
        }
        startActivity(Intent(this, screen))
    }
}
