/*
 * Builds the backup and restore screen: an activity connects a Compose screen to BackupViewModel
 * and routes each choice either through system document pickers (Local) or directly to view model
 * calls (WebDav). The screen collects the view model's loading and WebDAV config flows. It keeps
 * four boolean flags that decide which dialog is drawn on top of the scaffold. Local backup writes
 * a zip to a document the user creates, and local restore reads whatever content the user picks.
 * Sharing hands the view model a callback that builds a send intent through a FileProvider, and
 * the WebDAV dialog turns four edited text fields into a config on save.
 */
package com.belvetec.ang.ui.mobile

import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.core.content.FileProvider
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.WebDavConfig
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.ui.mobile.compose.DeleteConfirmDialog
import com.belvetec.ang.ui.mobile.compose.InputDialog
import com.belvetec.ang.ui.mobile.compose.InputField
import com.belvetec.ang.ui.mobile.compose.NavigationBarsSpacer
import com.belvetec.ang.ui.mobile.compose.SelectListDialog
import com.belvetec.ang.ui.mobile.compose.SettingsMenuItem
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.vm.BackupViewModel

import java.io.File
import kotlinx.coroutines.flow.StateFlow

/** Where a backup is written to or restored from. */
enum class BackupLocation(@param:StringRes val labelRes: Int) {
    /**
     * Both picker dialogs list BackupLocation.entries, so declaration order here is the order the
     * user sees, and labelRes is the text of each row.
     */
    Local(R.string.backup_location_local),
    WebDav(R.string.backup_location_webdav),
}

/** Hosts [BackupScreen]; the work itself is done by [BackupViewModel]. */
class BackupActivity : BaseComponentActivity() {
    /**
     * viewModels() scopes the view model to this activity, so its state survives recreation of the
     * activity on configuration changes.
     */
    private val viewModel: BackupViewModel by viewModels()

    /**
     * Launchers are registered as fields because registerForActivityResult must be called before
     * the activity reaches STARTED. A null uri means the user cancelled, and nothing happens.
     */
    private val backupLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
            uri?.let(viewModel::backupToUri)
        }

    /**
     * Cancelling the picker yields a null uri, which is ignored rather than passed to
     * restoreFromUri.
     */
    private val restoreLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let(viewModel::restoreFromUri)
        }

    @Composable
    override fun ScreenContent() {
        BackupScreen(
            isLoadingState = viewModel.isLoading,
            webDavConfigState = viewModel.webDavConfig,
            onBackupOptionSelected = {
                when (it) {
                    // The name is only the suggested title in the system create-document UI, and
                    // the user may change it before saving.
                    BackupLocation.Local -> backupLauncher.launch(BackupViewModel.BACKUP_FILE_NAME)
                    BackupLocation.WebDav -> viewModel.backupToWebDav()
                }
            },
            onShareClick = { viewModel.shareBackup(::shareFile) },
            onRestoreOptionSelected = {
                when (it) {
                    BackupLocation.Local -> restoreLauncher.launch("*/*")
                    BackupLocation.WebDav -> viewModel.restoreFromWebDav()
                }
            },
            onCleanupProfiles = viewModel::cleanupProfiles,
            onWebDavSave = viewModel::saveWebDavConfig,
            onBackClick = ::finish,
        )
    }

    private fun shareFile(file: File) {
        // The authority must match a FileProvider declared in the manifest whose paths cover this
        // file; otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(this, "$packageName.cache", file)
        val intent = Intent(Intent.ACTION_SEND)
            .setType("application/zip")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, getString(R.string.title_configuration_share)))
    }
}

/**
 * Backup and restore screen with backup, share, restore, storage cleanup and WebDAV settings.
 */
@Composable
fun BackupScreen(
    isLoadingState: StateFlow<Boolean>,
    webDavConfigState: StateFlow<WebDavConfig?>,
    onBackupOptionSelected: (BackupLocation) -> Unit,
    onShareClick: () -> Unit,
    onRestoreOptionSelected: (BackupLocation) -> Unit,
    onCleanupProfiles: () -> Unit,
    onWebDavSave: (WebDavConfig) -> Unit,
    onBackClick: () -> Unit,
) {
    // Each emission of these flows recomposes the screen. While webDavConfig is null, the WebDAV
    // item shows no summary.
    val isLoading by isLoadingState.collectAsState()
    val webDavConfig by webDavConfigState.collectAsState()

    // These flags use remember, not rememberSaveable, so an open dialog closes when the activity
    // is recreated.
    var showBackupDialog by remember { mutableStateOf(false) }
    var showRestoreDialog by remember { mutableStateOf(false) }
    var showCleanupDialog by remember { mutableStateOf(false) }
    var showWebDavDialog by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            AppTopBar(
                stringResource(R.string.title_configuration_backup_restore),
                onBackClick = onBackClick,
                isLoading = isLoading
            )
        },
        contentWindowInsets = WindowInsets(0)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
        ) {
            SettingsMenuItem(
                iconPainter = painterResource(R.drawable.ic_backup_24dp),
                title = stringResource(R.string.title_configuration_backup),
                onClick = { showBackupDialog = true }
            )
            SettingsMenuItem(
                iconPainter = painterResource(R.drawable.ic_share_24dp),
                title = stringResource(R.string.title_configuration_share),
                onClick = onShareClick
            )
            SettingsMenuItem(
                iconPainter = painterResource(R.drawable.ic_restore_24dp),
                title = stringResource(R.string.title_configuration_restore),
                onClick = { showRestoreDialog = true }
            )
            SettingsMenuItem(
                iconPainter = painterResource(R.drawable.ic_delete_24dp),
                title = stringResource(R.string.title_profile_storage_cleanup),
                summary = stringResource(R.string.summary_profile_storage_cleanup),
                onClick = { showCleanupDialog = true }
            )
            Spacer(Modifier.height(16.dp))
            SettingsMenuItem(
                iconPainter = painterResource(R.drawable.ic_settings_24dp),
                title = stringResource(R.string.title_webdav_config_setting),
                summary = webDavConfig?.baseUrl,
                onClick = { showWebDavDialog = true }
            )
            NavigationBarsSpacer()
        }
    }

    // Dialogs are composed after the Scaffold, so they appear above it. The flag is cleared before
    // the callback runs, so the dialog is gone even when the callback launches another activity.
    if (showBackupDialog) {
        SelectListDialog(
            options = BackupLocation.entries,
            labelOf = { stringResource(it.labelRes) },
            title = stringResource(R.string.title_configuration_backup),
            onSelected = {
                showBackupDialog = false
                onBackupOptionSelected(it)
            },
            onDismiss = { showBackupDialog = false }
        )
    }

    if (showRestoreDialog) {
        SelectListDialog(
            options = BackupLocation.entries,
            labelOf = { stringResource(it.labelRes) },
            title = stringResource(R.string.title_configuration_restore),
            onSelected = {
                showRestoreDialog = false
                onRestoreOptionSelected(it)
            },
            onDismiss = { showRestoreDialog = false }
        )
    }

    if (showCleanupDialog) {
        DeleteConfirmDialog(
            message = stringResource(R.string.message_profile_storage_cleanup),
            onConfirm = onCleanupProfiles,
            onDismiss = { showCleanupDialog = false }
        )
    }

    if (showWebDavDialog) {
        // initialConfig only seeds the remembered fields on the dialog's first composition, so a
        // config that arrives while the dialog is open does not overwrite the user's edits.
        WebDavInputDialog(
            initialConfig = webDavConfig,
            onSave = {
                showWebDavDialog = false
                onWebDavSave(it)
            },
            onDismiss = { showWebDavDialog = false }
        )
    }
}

@Composable
private fun WebDavInputDialog(
    initialConfig: WebDavConfig?,
    onSave: (WebDavConfig) -> Unit,
    onDismiss: () -> Unit,
) {
    // With a null config, url, user and pass start empty and remote starts as "/".
    var url by remember { mutableStateOf(initialConfig?.baseUrl ?: "") }
    var user by remember { mutableStateOf(initialConfig?.username ?: "") }
    var pass by remember { mutableStateOf(initialConfig?.password ?: "") }
    var remote by remember { mutableStateOf(initialConfig?.remoteBasePath ?: "/") }
    val fields = listOf(
        InputField(stringResource(R.string.title_webdav_url), url),
        InputField(stringResource(R.string.title_webdav_user), user),
        InputField(stringResource(R.string.title_webdav_pass), pass, visualTransformation = VisualTransformation.None),
        InputField(stringResource(R.string.title_webdav_remote_path), remote),
    )
    InputDialog(
        title = stringResource(R.string.title_webdav_config_setting),
        fields = fields,
        onValueChange = { i, v ->
            when (i) {
                0 -> url = v
                1 -> user = v
                2 -> pass = v
                3 -> remote = v
            }
        },
        confirmText = stringResource(R.string.menu_item_save_config),
        dismissText = stringResource(R.string.action_cancel),
        onConfirm = {
            onSave(
                WebDavConfig(
                    baseUrl = url.trim(),
                    username = user.trim().ifEmpty { null },
                    password = pass,
                    remoteBasePath = remote.trim().ifEmpty { "backups" },
                )
            )
        },
        onDismiss = onDismiss
    )
}
