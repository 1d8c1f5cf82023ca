package com.belvetec.ang.ui.mobile.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R

/** One settings row: optional icon, title, optional summary and a trailing slot; dimmed when disabled. */
@Composable
private fun SettingsRow(
    title: String,
    summary: String?,
    enabled: Boolean,
    action: Modifier,
    iconPainter: Painter? = null,
    trailing: @Composable () -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(action)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .alpha(if (enabled) 1f else 0.38f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (iconPainter != null) {
            Icon(
                painter = iconPainter,
                contentDescription = null,
                modifier = Modifier.padding(end = 16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = MaterialTheme.typography.bodyLarge)
            if (!summary.isNullOrEmpty()) {
                Text(
                    text = summary,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        trailing()
    }
}

/** Settings row with a switch; a tap anywhere on the row flips it. */
@Composable
fun SettingsSwitchItem(
    title: String,
    summary: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    SettingsRow(
        title = title,
        summary = summary,
        enabled = enabled,
        action = Modifier.toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange),
    ) {
        Switch(checked = checked, onCheckedChange = null, enabled = enabled, modifier = Modifier.padding(start = 8.dp))
    }
}

/**
 * Settings row that picks one of [values]; the summary shows the entry of [currentValue] and a tap
 * opens the list of [entries].
 */
@Composable
fun SettingsListItem(
    title: String,
    entries: List<String>,
    values: List<String>,
    currentValue: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
) {
    var showDialog by rememberSaveable { mutableStateOf(false) }
    val labelOf = { value: String -> entries.getOrNull(values.indexOf(value)) ?: value }
    SettingsRow(
        title = title,
        summary = labelOf(currentValue),
        enabled = enabled,
        action = Modifier.clickable(enabled = enabled) { showDialog = true },
    )
    if (showDialog) {
        SelectListDialog(
            options = values,
            labelOf = { labelOf(it) },
            title = title,
            onSelected = {
                showDialog = false
                onValueChange(it)
            },
            onDismiss = { showDialog = false },
        )
    }
}

/**
 * Settings row holding a text value; a tap opens an edit dialog and OK hands the edited text to
 * [onValueChange]. Passwords are masked in the summary and the field.
 */
@Composable
fun SettingsEditItem(
    title: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    isNumeric: Boolean = false,
    isPassword: Boolean = false,
) {
    var showDialog by rememberSaveable { mutableStateOf(false) }
    SettingsRow(
        title = title,
        summary = if (isPassword) "\u2022".repeat(value.length) else value,
        enabled = enabled,
        action = Modifier.clickable(enabled = enabled) { showDialog = true },
    )
    if (showDialog) {
        var text by remember { mutableStateOf(value) }
        InputDialog(
            title = title,
            fields = listOf(
                InputField(
                    "",
                    text,
                    visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                    keyboardType = when {
                        isNumeric -> KeyboardType.Number
                        isPassword -> KeyboardType.Password
                        else -> KeyboardType.Text
                    },
                )
            ),
            onValueChange = { _, v -> text = v },
            confirmText = stringResource(R.string.action_ok),
            dismissText = stringResource(R.string.action_cancel),
            onConfirm = {
                showDialog = false
                onValueChange(text)
            },
            onDismiss = { showDialog = false },
        )
    }
}

/** Clickable settings row with an optional icon and summary. */
@Composable
fun SettingsMenuItem(
    iconPainter: Painter? = null,
    title: String,
    summary: String? = null,
    onClick: () -> Unit,
) {
    SettingsRow(
        title = title,
        summary = summary,
        enabled = true,
        action = Modifier.clickable(onClick = onClick),
        iconPainter = iconPainter,
    )
}
