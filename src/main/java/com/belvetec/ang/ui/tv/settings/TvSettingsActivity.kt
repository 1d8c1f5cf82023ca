package com.belvetec.ang.ui.tv.settings

import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.tv.compose.TvIconButton
import com.belvetec.ang.ui.tv.compose.requestFocusWhenReady
import com.belvetec.ang.vm.SettingsViewModel
import kotlinx.coroutines.launch

/**
 * TV settings screen: a header with a focusable back button and title, above a scrollable
 * [TvSettingsForm].
 */
class TvSettingsActivity : BaseComponentActivity() {

    /**
     * Activity-scoped, so loading state and availability survive configuration changes along with
     * the saved focus key.
     */
    private val viewModel: SettingsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-check system VPN settings availability on every resume, so the optional row
        // appears/disappears when the user returns from system settings.
        lifecycleScope.launch {
            // Launched once from onCreate: the block starts each time the Activity reaches RESUMED
            // and is cancelled when it drops below, so refreshes never stack across pause/resume
            // cycles.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.refreshSystemVpnSettingsAvailability()
            }
        }
    }

    @Composable
    override fun ScreenContent() {
        // Collection pauses while the Activity is below STARTED, so no recomposition is driven
        // from the background.
        val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
        val systemVpnSettingsAvailable by viewModel.systemVpnSettingsAvailable
            .collectAsStateWithLifecycle()

        // Remembered so the same requester persists across recompositions; the row registry and
        // the focus-restore effect both hold this instance.
        val backFocus = remember { FocusRequester() }
        // Persisted via rememberSaveable so it survives Activity recreation and process death.
        // null means no retained focus → fall back to the back button.
        val retainedFocusKey = rememberSaveable { mutableStateOf<Int?>(null) }
        // Capture the initial value once so the LaunchedEffect doesn't re-fire on subsequent
        // retainedFocusKey mutations (e.g. clearing it when the back button gains focus).
        val initialKey = remember { retainedFocusKey.value }

        // Retained-focus registry; its callback stores the key of the focused row.
        val rows = remember { TvSettingsRows(backFocus) { retainedFocusKey.value = it } }

        // The Scaffold already pads itself by the safe-drawing insets, so its content insets are
        // zeroed; otherwise the body would be inset a second time.
        Scaffold(
            modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing),
            topBar = {
                // Custom header with focusable back button + title + progress.
                Column {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 48.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TvIconButton(
                            icon = painterResource(R.drawable.ic_tv_arrow_back_24dp),
                            label = stringResource(R.string.action_back),
                            onClick = { finish() },
                            // Focusing the back button clears the retained row key.
                            modifier = Modifier.onFocusChanged { state ->
                                if (state.isFocused) retainedFocusKey.value = null
                            },
                            focusRequester = backFocus,
                            contentDescription = stringResource(R.string.acc_back)
                        )
                        Text(
                            text = stringResource(R.string.title_settings),
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                    // The bar adds height to the top bar only while loading, so innerPadding and
                    // the form's top edge shift when it appears or hides.
                    if (isLoading) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            },
            contentWindowInsets = WindowInsets(0, 0, 0, 0)
        ) { innerPadding ->
            // The form sits in a vertical scroll container so rows beyond the screen stay
            // reachable.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .consumeWindowInsets(innerPadding)
                    .padding(horizontal = 48.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 8.dp)
            ) {
                // The callbacks pass this Activity to the view model, so any screen they open is
                // launched from this Activity.
                rows.TvSettingsForm(
                    viewModel = viewModel,
                    systemVpnSettingsAvailable = systemVpnSettingsAvailable,
                    onModeHelpClicked = { viewModel.openModeHelp(this@TvSettingsActivity) },
                    onSystemVpnSettingsClicked = {
                        viewModel.openSystemVpnSettings(this@TvSettingsActivity)
                    }
                )
            }
        }

        // Restore focus after recreation. Try the persisted row key first; if it no longer
        // resolves (e.g. a row went away, or no key was saved), fall back to the back button.
        LaunchedEffect(initialKey) {
            // Runs once per composition of this screen, because initialKey is fixed at first
            // composition. A null key goes straight to the back button.
            requestFocusWhenReady(rows.focusTarget(initialKey) ?: backFocus, backFocus)
        }
    }
}
