/*
 * Shared AlertDialog building blocks: a delete confirmation, a generic pick-one list and a
 * multi-field text input dialog, plus small private label and icon helpers. None of these dialogs
 * keeps its own state. Every choice goes out through a callback, and the caller decides whether
 * the dialog stays shown by how it handles onDismiss. InputDialog only renders the values it is
 * handed, so typed text appears only after the caller stores it at the reported index and
 * recomposes. SelectListDialog never closes itself when a row is picked.
 */
package com.belvetec.ang.ui.mobile.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.belvetec.ang.R

/** Cancel button label: `action_cancel`. */
@Composable
private fun RowScope.CancelText() {
    // Shared by DeleteConfirmDialog and SelectListDialog as the label of their cancelling button.
    Text(text = stringResource(R.string.action_cancel))
}

/** Close button label: `action_close`. */
@Composable
private fun RowScope.CloseText() {
    Text(text = stringResource(R.string.action_close))
}

/** Empty dialog content. */
@Composable
private fun DialogEmptyContent() {
}

/** Delete icon: `ic_delete_24dp` at 18dp, without a content description. */
@Composable
private fun DeleteIcon() {
    Icon(
        painter = painterResource(R.drawable.ic_delete_24dp),
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
}

/** Asks before deleting; confirming runs [onConfirm] and then closes the dialog through [onDismiss]. */
@Composable
fun DeleteConfirmDialog(
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside or pressing back calls only onDismiss, so onConfirm runs solely from the
    // delete button.
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(message) },
        confirmButton = {
            TextButton(onClick = {
                onConfirm()
                onDismiss()
            }) {
                // With a null content description, accessibility services read only the delete
                // label next to it.
                DeleteIcon()
                Spacer(Modifier.width(8.dp))
                // The label uses the scheme's error color, while the cancel label keeps the
                // button's default color.
                Text(
                    text = stringResource(R.string.action_delete),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { CancelText() } },
    )
}

/** Picks one of [options]; each row shows [labelOf] of its option. */
@Composable
fun <T> SelectListDialog(
    options: List<T>,
    labelOf: @Composable (T) -> String,
    title: String,
    onSelected: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    // The cancel button sits in the confirm slot, so this dialog has a single button and it only
    // dismisses. Choosing happens by tapping a row.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Every option is composed at once inside a vertical scroll, with no lazy loading.
                // A tap calls onSelected but not onDismiss, so the caller must close the dialog
                // after a pick if it wants that.
                options.forEach { option ->
                    Text(
                        text = labelOf(option),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelected(option) }
                            .padding(vertical = 14.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { CancelText() } },
    )
}

/** One text field of [InputDialog]. */
data class InputField(
    val label: String,
    val value: String,
    val visualTransformation: VisualTransformation = VisualTransformation.None,
    val keyboardType: KeyboardType = KeyboardType.Text,
)

/** Dialog with several text fields; the caller keeps the values and updates them by index. */
@Composable
fun InputDialog(
    title: String,
    fields: List<InputField>,
    onValueChange: (index: Int, value: String) -> Unit,
    confirmText: String,
    dismissText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    /**
     * Confirm and dismiss labels come from the caller. Tapping outside the dialog calls onDismiss,
     * the same as the dismiss button.
     */
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Each field reports edits together with its position in fields. For example, with
                // fields [user, password], typing "x" into the second calls onValueChange(1, "x").
                // That field keeps showing field.value until the caller passes an updated list. An
                // empty label string leaves the label slot null instead of drawing an empty label.
                fields.forEachIndexed { index, field ->
                    OutlinedTextField(
                        value = field.value,
                        onValueChange = { onValueChange(index, it) },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        label = field.label.takeIf { it.isNotEmpty() }?.let { { Text(it) } },
                        visualTransformation = field.visualTransformation,
                        keyboardOptions = KeyboardOptions(keyboardType = field.keyboardType),
                        singleLine = true,
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(dismissText) } },
    )
}
