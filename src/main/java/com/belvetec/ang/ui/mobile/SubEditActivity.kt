/*
 * Edits one stored subscription, or creates one when the intent carries no guid. The starting
 * values are read from MmkvManager once and copied into saveable Compose state, and the form
 * fields edit that state. The values are written back through SubscriptionsViewModel only when the
 * check icon is pressed. Delete goes through the same view model, optionally behind a confirmation
 * dialog, and both save and delete close the activity right after.
 */
package com.belvetec.ang.ui.mobile

import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.ui.mobile.compose.DeleteConfirmDialog
import com.belvetec.ang.ui.mobile.compose.FormTextField
import com.belvetec.ang.ui.mobile.compose.NavigationBarsSpacer
import com.belvetec.ang.ui.mobile.compose.SettingsSwitchItem
import com.belvetec.ang.vm.MainViewModel
import com.belvetec.ang.vm.SubscriptionsViewModel

private val deleteIcon = @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_delete_24dp),
        contentDescription = stringResource(R.string.acc_delete),
    )
}

private val saveIcon = @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_fab_check),
        contentDescription = stringResource(R.string.acc_save),
    )
}

/** Adds a subscription, or edits the one whose guid is in [EXTRA_SUB_ID]: remarks, URL, enabled. */
class SubEditActivity : BaseComponentActivity() {
    private val viewModel: SubscriptionsViewModel by viewModels()
    /**
     * A missing extra becomes the empty string, which this screen treats as add mode: no delete
     * button is shown, and the lookup below falls back to a new SubscriptionItem.
     */
    private val subId by lazy { intent.getStringExtra(EXTRA_SUB_ID).orEmpty() }

    @Composable
    override fun ScreenContent() {
        // Read once and kept for the whole composition. Keeping the whole item matters because
        // saving copies it, so fields this form does not show are stored unchanged.
        val initial = remember { MmkvManager.decodeSubscription(subId) ?: SubscriptionItem() }
        // rememberSaveable keeps the user's edits across configuration changes, seeded from
        // initial only the first time.
        var remarks by rememberSaveable { mutableStateOf(initial.remarks) }
        var url by rememberSaveable { mutableStateOf(initial.url) }
        var enabled by rememberSaveable { mutableStateOf(initial.enabled) }
        // Plain remember, so an open confirmation dialog does not survive a configuration change.
        var confirmDelete by remember { mutableStateOf(false) }
        // Shared by the direct delete and the dialog's confirm, so both remove the subscription
        // and then close the screen.
        val remove = {
            viewModel.remove(subId)
            finish()
        }

        Scaffold(
            topBar = {
                AppTopBar(stringResource(R.string.title_sub_setting), onBackClick = ::finish) {
                    if (subId.isNotEmpty()) {
                        // The preference is read at click time; when it is false the subscription
                        // is removed without asking.
                        IconButton(onClick = {
                            if (MmkvManager.decodeSettingsBool(MainViewModel.PREF_CONFIRM_REMOVE)) confirmDelete = true else remove()
                        }, content = deleteIcon)
                    }
                    // Remarks and URL are trimmed only at save, so typing is unaffected; a pasted
                    // URL with a trailing newline is stored without it. An empty subId is passed
                    // as is for a new subscription.
                    IconButton(onClick = {
                        viewModel.update(subId, initial.copy(remarks = remarks.trim(), url = url.trim(), enabled = enabled))
                        finish()
                    }, content = saveIcon)
                }
            },
            contentWindowInsets = WindowInsets(0)
        ) { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
                FormTextField(stringResource(R.string.sub_setting_remarks), remarks, { remarks = it })
                FormTextField(stringResource(R.string.sub_setting_url), url, { url = it })
                SettingsSwitchItem(title = stringResource(R.string.sub_setting_enable), checked = enabled, onCheckedChange = { enabled = it })
                NavigationBarsSpacer()
            }
        }

        if (confirmDelete) {
            // Shows the live, untrimmed remarks from the form, not the stored name.
            DeleteConfirmDialog(
                message = stringResource(R.string.confirm_delete_subscription_group) + "\n" + remarks,
                onConfirm = remove,
                onDismiss = { confirmDelete = false }
            )
        }
    }

    companion object {
        const val EXTRA_SUB_ID = "subId"
    }
}
