/*
 * A dialog for updating several subscriptions at once. It shows a checklist of the subscriptions
 * the view model reports as updatable, followed by four switches for follow-up steps. Each switch
 * is bound by key through MmkvManager.rememberMmkvBool. The checklist selection is local
 * remembered state that starts with every listed subscription checked. Confirming closes the
 * dialog first, then passes the checked guids and onUpdated to updateSubscriptionsMore.
 * CompactSettingsSwitchItem draws every row, both the subscription rows and the switches.
 */
package com.belvetec.ang.ui.mobile.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.vm.SubscriptionUpdateViewModel

/** Cancel button label: `action_cancel`. */
@Composable
private fun RowScope.SubscriptionCancelText() {
    Text(text = stringResource(R.string.action_cancel))
}

/** Title text: `title_sub_update_more` in `titleMedium`. */
@Composable
private fun MoreText() {
    Text(
        text = stringResource(R.string.title_sub_update_more),
        style = MaterialTheme.typography.titleMedium
    )
}

/** OK button label: `action_ok`. */
@Composable
private fun RowScope.OkText() {
    Text(text = stringResource(R.string.action_ok))
}

/**
 * Shows the multi-subscription update dialog. The subscription list comes from updateViewModel,
 * which defaults to the composition's viewModel(). onUpdated is handed to the view model together
 * with the selection, and onDismiss closes the dialog.
 */
@Composable
fun SubscriptionUpdateDialog(
    updateViewModel: SubscriptionUpdateViewModel = viewModel(),
    onLoadingStateChanged: ((Boolean) -> Unit)? = null,
    onUpdated: () -> Unit = {},
    onDismiss: () -> Unit,
) {
    // Each switch reads its own key with false as the default. Assigning to one of these delegated
    // vars passes the new value to the state returned by rememberMmkvBool.
    var updateSubscription by
    MmkvManager.rememberMmkvBool("pref_update_subscription", false)
    var autoTest by MmkvManager.rememberMmkvBool("pref_auto_test_after_update_subscription", false)
    var autoRemove by MmkvManager.rememberMmkvBool("pref_auto_remove_invalid_after_test", false)
    var autoSort by MmkvManager.rememberMmkvBool("pref_auto_sort_after_test", false)

    // updatableSubscriptions is read once when the dialog enters composition, and the same list
    // reference is kept while the dialog stays composed.
    val subs = remember { updateViewModel.updatableSubscriptions }
    // The id set is rebuilt only when the list object changes. Duplicate guids collapse into one
    // entry.
    val allIds = remember(subs) { subs.map { it.guid }.toSet() }
    // The selection starts as every id, so confirming right away updates all listed subscriptions.
    // It resets to all ids whenever allIds changes.
    val selectedSubIds = remember(allIds) { mutableStateOf(allIds) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(stringResource(R.string.title_sub_update_more))
        },
        text = {
            Column {
                // With no updatable subscriptions, the list and divider are skipped. The selection
                // then stays empty, which keeps the update button disabled.
                if (subs.isNotEmpty()) {
                    // heightIn caps the list at 160dp, and longer lists scroll inside that height
                    // above the switches.
                    LazyColumn(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .heightIn(max = 160.dp),
                    ) {
                        // Items are keyed by guid, so each row keeps its identity if the list
                        // order changes. The row title falls back to the subscription URL when
                        // remarks is empty.
                        items(items = subs, key = { it.guid }) { subscription ->
                            val checked = selectedSubIds.value.contains(subscription.guid)
                            CompactSettingsSwitchItem(
                                title = subscription.subscription.remarks.ifEmpty { subscription.subscription.url },
                                summary = null,
                                checked = checked,
                                onCheckedChange = { isChecked ->
                                    selectedSubIds.value =
                                        if (isChecked) {
                                            // Set plus returns a new set, and assigning it to the
                                            // state value triggers recomposition. Adding a guid
                                            // that is already present leaves the contents
                                            // unchanged.
                                            selectedSubIds.value + subscription.guid
                                        } else {
                                            // Removing a guid that is not in the set yields an
                                            // equal set. Unchecking every row empties it and
                                            // disables the update button.
                                            selectedSubIds.value - subscription.guid
                                        }
                                },
                            )
                        }
                    }

                    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                }

                // These switches write their values at the moment they are toggled, separately
                // from the confirm button.
                CompactSettingsSwitchItem(
                    title = stringResource(R.string.title_sub_update),
                    summary = null,
                    checked = updateSubscription,
                    onCheckedChange = {
                        updateSubscription = it
                    },
                )
                CompactSettingsSwitchItem(
                    title = stringResource(R.string.title_pref_auto_test_after_update_subscription),
                    summary = stringResource(R.string.summary_pref_auto_test_after_update_subscription),
                    checked = autoTest,
                    onCheckedChange = {
                        autoTest = it
                    },
                )
                CompactSettingsSwitchItem(
                    title = stringResource(R.string.title_pref_auto_remove_invalid_after_test),
                    summary = stringResource(R.string.summary_pref_auto_remove_invalid_after_test),
                    checked = autoRemove,
                    onCheckedChange = {
                        autoRemove = it
                    },
                )
                CompactSettingsSwitchItem(
                    title = stringResource(R.string.title_pref_auto_sort_after_test),
                    summary = stringResource(R.string.summary_pref_auto_sort_after_test),
                    checked = autoSort,
                    onCheckedChange = {
                        autoSort = it
                    },
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    updateViewModel.updateSubscriptionsMore(selectedSubIds.value.toList(), onUpdated)
                },
                enabled = selectedSubIds.value.isNotEmpty(),
            ) {
                // The button above is enabled only while at least one subscription is checked. Its
                // click calls onDismiss before handing the selected guids, as a list, and
                // onUpdated to updateSubscriptionsMore.
                Text(stringResource(id = R.string.title_sub_update))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Closing does not undo switch changes already made in this dialog.
                Text(stringResource(id = R.string.close))
            }
        },
    )
}

/**
 * A one-line settings row: a title and an optional summary, each cut off with an ellipsis,
 * followed by a switch. When disabled, both texts are drawn at 0.38 alpha, and neither the row nor
 * the switch reacts to taps.
 */
@Composable
private fun CompactSettingsSwitchItem(
    title: String,
    summary: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val alpha = if (enabled) 1f else 0.38f
    // When enabled, tapping anywhere on the row calls onCheckedChange(!checked), just as the
    // switch itself does.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .then(if (enabled) Modifier.clickable { onCheckedChange(!checked) } else Modifier)
                .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the texts the width left over beside the switch, so long titles truncate
        // instead of pushing the switch out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            // A null or empty summary draws no second line, so the row stays one text line high.
            if (!summary.isNullOrEmpty()) {
                Text(
                    text = summary,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = alpha),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
        }
        Spacer(modifier = Modifier.width(8.dp))
        // When disabled, a null onCheckedChange makes the switch non-interactive. scale(0.75f)
        // shrinks only the drawing, so the switch's layout size stays the same.
        Switch(
            checked = checked,
            onCheckedChange = if (enabled) onCheckedChange else null,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = MaterialTheme.colorScheme.onSecondary,
                checkedTrackColor = MaterialTheme.colorScheme.secondary,
            ),
            modifier = Modifier.scale(0.75f),
        )
    }
}
