/*
 * Builds the composable rows of a TV settings screen: group headers, switches, text-edit rows,
 * list pickers and menu rows, all drawn through the private SettingsRow layout. Every row's
 * modifier passes through rowFocus, which reports the focused row's key to onRowFocused and sends
 * D-pad movement in the start direction to the back requester. Edit and list rows go through
 * DialogRow, which holds the dialog's open state and, after the dialog calls dismiss, moves focus
 * back onto the row, or onto back if that fails. Rows that carry a restore key register their
 * FocusRequester in restorableRows while they are composed and enabled, so focusTarget can find
 * them.
 */
package com.belvetec.ang.ui.tv.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

import com.belvetec.ang.R
import com.belvetec.ang.ui.tv.compose.dpadFocusOutline
import com.belvetec.ang.ui.tv.compose.requestFocusWhenReady

/** TV settings rows with dialogs and D-pad focus restoration. */
internal class TvSettingsRows(
    private val back: FocusRequester,
    private val onRowFocused: (Int?) -> Unit,
    ) {
        /**
         * Maps a restore key to the requester of the DialogRow that currently holds it. Only
         * DialogRow's DisposableEffect adds or removes entries, and it stores non-null keys only.
         */
        private val restorableRows = mutableMapOf<Int?, FocusRequester>()

        /**
         * Returns null when no enabled row with this key is composed. Since null is never stored
         * as a key, passing null always yields null.
         */
        fun focusTarget(key: Int?): FocusRequester? = restorableRows[key]

    /**
     * Shared by every row. The key is null for rows without a restore key, so focusing those rows
     * reports null. The requester is non-null only for DialogRow.
     */
    @Composable
    private fun rowFocus(requester: FocusRequester? = null, key: Int? = null): Modifier =
            Modifier
                .onFocusChanged { if (it.isFocused) onRowFocused(key) }
                .focusProperties { start = back }
                .dpadFocusOutline(requester)

    /**
     * Clicking the row flips expanded. The chevron turns 180 degrees while the group is expanded
     * and has no content description, so only the title describes the row.
     */
    @Composable
    fun GroupHeader(title: String, expanded: Boolean, onExpandedChange: (Boolean) -> Unit) {
        SettingsRow(
                title = title,
                summary = null,
                modifier = rowFocus()
                    .clickable(role = Role.Button) { onExpandedChange(!expanded) },
                enabled = true,
                trailingContent = {
                    Icon(
                            painter = painterResource(R.drawable.ic_expand_more_24dp),
                            contentDescription = null,
                            modifier = Modifier
                                .size(24.dp)
                                .rotate(if (expanded) 180f else 0f),
                            tint = MaterialTheme.colorScheme.secondary,
                        )
                },
            )
    }

    @Composable
    fun SwitchRow(
            title: String,
            summary: String? = null,
            checked: Boolean,
            onCheckedChange: (Boolean) -> Unit,
            enabled: Boolean = true,
        ) {
        // The whole row is the toggle target with the switch role. The inner Switch gets a null
        // onCheckedChange and cleared semantics, so it only shows the state and does not become a
        // second click target or a duplicate announcement.
        val modifier = rowFocus().toggleable(
                value = checked,
                onValueChange = onCheckedChange,
                enabled = enabled,
                role = Role.Switch,
            )
        SettingsRow(title, summary, enabled, modifier) {
                Switch(
                        checked = checked,
                        onCheckedChange = null,
                        enabled = enabled,
                        modifier = Modifier
                            .scale(0.65f)
                            .clearAndSetSemantics { },
                    )
        }
    }

    @Composable
    fun EditRow(
            title: String,
            value: String,
            onValueChanged: (String) -> Unit,
            enabled: Boolean = true,
            isPassword: Boolean = false,
            isNumber: Boolean = false,
        ) {
        // A non-empty password shows a fixed mask whatever its length. An empty one stays empty,
        // so SettingsRow hides the summary.
        val display = when {
                isPassword && value.isNotEmpty() -> "••••••"
                else -> value
        }
        // Confirm calls dismiss before handing over the new value. dismiss also schedules focus to
        // return to this row.
        DialogRow(title, display, enabled) { dismiss ->
                TvSettingsEditDialog(
                        title = title,
                        value = value,
                        isPassword = isPassword,
                        keyboardNumber = isNumber,
                        onDismiss = dismiss,
                        onConfirm = {
                                dismiss()
                                onValueChanged(it)
                        },
                    )
        }
    }

    @Composable
    fun ListRow(
            titleRes: Int,
            entries: List<String>,
            values: List<String>,
            selectedValue: String,
            onSelected: (String) -> Unit,
            enabled: Boolean = true,
        ) {
        val title = stringResource(titleRes)
        // Only the language and night-mode rows get a restore key. Every other ListRow passes null
        // and is never registered in restorableRows.
        val restoreKey = titleRes.takeIf {
            it == R.string.title_language || it == R.string.title_pref_ui_mode_night
        }
        // zip pairs entries with values by index and drops any surplus items. For example, 3
        // entries and 2 values give 2 options.
        val pairs = remember(entries, values) { entries.zip(values) }
        // When no value matches, the first pair is shown and marked as selected. Empty lists give
        // null, which leaves the summary blank and passes a null selection to the dialog.
        val selected = pairs.firstOrNull { it.second == selectedValue } ?: pairs.firstOrNull()
        DialogRow(title, selected?.first, enabled, restoreKey) { dismiss ->
                TvSettingsListDialog(
                        title = title,
                        options = pairs,
                        selectedValue = selected?.second,
                        onDismiss = dismiss,
                        onSelected = {
                                dismiss()
                                onSelected(it)
                        },
                    )
        }
    }

    /** Clickable row with an optional subtitle. */
    @Composable
    fun MenuRow(
            title: String,
            onClick: () -> Unit,
            subtitle: String? = null,
        ) {
        // Menu rows are always enabled and never take part in focus restoration.
        SettingsRow(
                title = title,
                summary = subtitle,
                enabled = true,
                modifier = rowFocus().clickable(role = Role.Button, onClick = onClick),
            )
    }

    @Composable
    private fun DialogRow(
            title: String,
            summary: String?,
            enabled: Boolean,
            restoreKey: Int? = null,
            dialog: @Composable (() -> Unit) -> Unit,
        ) {
        var showDialog by remember { mutableStateOf(false) }
        var restoreFocus by remember { mutableStateOf(false) }
        // The requester is remembered so the same instance serves as the map entry, the focus
        // target and the key of LaunchedEffect across recompositions.
        val requester = remember { FocusRequester() }
        // When enabled turns false or the key becomes null, the effect leaves composition and
        // onDispose removes the entry. As a result, focusTarget never returns a disabled row.
        if (restoreKey != null && enabled) {
                DisposableEffect(restoreKey, requester) {
                        restorableRows[restoreKey] = requester
                        onDispose { restorableRows.remove(restoreKey) }
                }
        }
        val modifier = rowFocus(requester, restoreKey).clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = { showDialog = true },
            )
        SettingsRow(title, summary, enabled, modifier)
        if (showDialog) {
                // The lambda passed to dialog is its dismiss action. It closes the dialog and sets
                // the flag that triggers focus restoration below.
                dialog {
                        showDialog = false
                        restoreFocus = true
                }
        }
        if (restoreFocus) {
                // Return focus to this row once the dialog closes, falling back to the back button.
                LaunchedEffect(requester) {
                        requestFocusWhenReady(requester, back)
                        // Clearing the flag removes this effect from composition, so a later
                        // dismiss launches a fresh one instead of reusing the finished one.
                        restoreFocus = false
                }
        }
    }

}

/**
 * Layout of one TV settings row: title, optional summary and optional trailing widget. The
 * caller's modifier carries focus and click handling; a disabled row shows its text dimmed.
 */
@Composable
private fun SettingsRow(
    title: String,
    summary: String?,
    enabled: Boolean,
    modifier: Modifier,
    trailingContent: (@Composable () -> Unit)? = null,
) {
    // The caller's modifier comes first, so focus, outline and click handling cover the full
    // padded width of the row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .alpha(if (enabled) 1f else 0.38f)
        ) {
            Text(text = title, style = MaterialTheme.typography.bodyLarge)
            // Both null and empty summaries are skipped, so a title-only row stays a single line
            // high.
            if (!summary.isNullOrEmpty()) {
                Text(
                    text = summary,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        trailingContent?.invoke()
    }
}
