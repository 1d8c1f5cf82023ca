/*
 * Shows the About screen: AboutActivity supplies its AboutViewModel and two navigation callbacks
 * to AboutScreen, which renders them. The screen draws a scrolling column with the app name,
 * version and id texts, followed by menu items. Each link item hands a context captured during
 * composition to a view-model method. The licences item only sets a saved flag, and that flag
 * decides whether the dialog at the end is drawn.
 */
package com.belvetec.ang.ui.mobile

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.ui.TranslatorsActivity
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.ui.mobile.compose.SettingsMenuItem
import com.belvetec.ang.vm.AboutViewModel

class AboutActivity : BaseComponentActivity() {

    /**
     * Created lazily on first access and scoped to this activity, so the same instance outlives
     * configuration changes.
     */
    private val viewModel: AboutViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @Composable
    override fun ScreenContent() {
        // Back finishes this activity, and translators starts TranslatorsActivity with this
        // activity as the context.
        AboutScreen(
            viewModel = viewModel,
            onBackClick = { finish() },
            onTranslatorsClick = {
                startActivity(Intent(this, TranslatorsActivity::class.java))
            }
        )
    }
}

/**
 * Version and app id, the project links, the open-source licences (in a dialog) and the
 * translators.
 */
@Composable
fun AboutScreen(viewModel: AboutViewModel, onBackClick: () -> Unit, onTranslatorsClick: () -> Unit) {
    // Read here because CompositionLocals can only be read in composable scope; the onClick
    // lambdas below are plain callbacks and reuse this value.
    val context = LocalContext.current
    // rememberSaveable keeps the flag across recreation, so an open licence dialog is shown again
    // after rotation.
    var showLicenses by rememberSaveable { mutableStateOf(false) }
    // The Scaffold's padding is applied to the column so the content starts below the top bar.
    Scaffold(topBar = { AppTopBar(title = stringResource(R.string.title_about), onBackClick = onBackClick) }) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState())) {
            Column(Modifier.padding(16.dp)) {
                Text(text = stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
                Text(text = viewModel.versionText, style = MaterialTheme.typography.bodyMedium)
                Text(text = viewModel.appIdText, style = MaterialTheme.typography.bodySmall)
            }
            SettingsMenuItem(
                iconPainter = painterResource(R.drawable.ic_source_code_24dp),
                title = stringResource(R.string.title_source_code),
                onClick = { viewModel.openSourceCodeUrl(context) },
            )
            SettingsMenuItem(
                iconPainter = painterResource(R.drawable.ic_feedback_24dp),
                title = stringResource(R.string.title_pref_feedback),
                summary = stringResource(R.string.summary_pref_feedback),
                onClick = { viewModel.openIssuesUrl(context) },
            )
            SettingsMenuItem(
                iconPainter = painterResource(R.drawable.ic_telegram_24dp),
                title = stringResource(R.string.title_tg_channel),
                onClick = { viewModel.openTelegramChannelUrl(context) },
            )
            SettingsMenuItem(
                iconPainter = painterResource(R.drawable.ic_privacy_24dp),
                title = stringResource(R.string.title_privacy_policy),
                onClick = { viewModel.openPrivacyPolicyUrl(context) },
            )
            // Does not navigate; setting the flag recomposes the screen, and the check after the
            // Scaffold then draws the dialog.
            SettingsMenuItem(
                iconPainter = painterResource(R.drawable.license_24px),
                title = stringResource(R.string.title_oss_license),
                onClick = { showLicenses = true },
            )
            SettingsMenuItem(
                iconPainter = painterResource(R.drawable.ic_translate_24dp),
                title = stringResource(R.string.title_translators),
                onClick = onTranslatorsClick,
            )
        }
    }
    // Drawn after the Scaffold, so it overlays the screen. Tapping outside and pressing OK both
    // clear the flag, which removes the dialog.
    if (showLicenses) {
        AlertDialog(
            onDismissRequest = { showLicenses = false },
            confirmButton = { TextButton(onClick = { showLicenses = false }, content = aboutOkButtonText) },
            title = ossLicenseTitle,
            text = ossLicenseContent,
        )
    }
}
