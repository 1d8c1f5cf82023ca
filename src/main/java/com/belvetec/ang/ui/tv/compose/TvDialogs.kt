/*
 * Builds the TV dialogs: an action list, a delete confirmation and a QR code view, each on a
 * Material AlertDialog with a surface container colour. Each dialog remembers FocusRequesters and
 * hands them to TvDialogButton or dpadFocusOutline. A LaunchedEffect in its text slot then calls
 * requestFocusWhenReady, which retries frame by frame until the target is attached, so focus lands
 * on a chosen control once the dialog shows.
 */
package com.belvetec.ang.ui.tv.compose

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R

/** A focusable D-pad dialog button. */
@Composable
fun TvDialogButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester,
) {
    // dpadFocusOutline attaches focusRequester and draws the 20 dp rounded outline only while the
    // button is focused.
    TextButton(
        onClick = onClick,
        modifier = modifier.dpadFocusOutline(focusRequester, shape = 20.dp),
    ) {
        Text(text)
    }
}

/** A dialog listing [items]; choosing one calls [onAction]. Focus starts on the first item. */
@Composable
fun <T> TvActionDialog(
    items: List<T>,
    label: @Composable (T) -> String,
    onAction: (T) -> Unit,
    onDismissRequest: () -> Unit,
) {
    // Only the first row gets this requester; the other rows are focusable through clickable and
    // are reached by D-pad movement.
    val firstItem = remember { FocusRequester() }
    // confirmButton is empty, so the dialog has no buttons. The dialog does not hide itself after
    // onAction; it stays shown for as long as the caller keeps composing it.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {},
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Role.Button makes each row announce as a button, and the column scrolls when the
                // rows are taller than the dialog.
                items.forEachIndexed { index, item ->
                    Text(
                        text = label(item),
                        modifier = Modifier
                            .fillMaxWidth()
                            .dpadFocusOutline(if (index == 0) firstItem else null)
                            .clickable(role = Role.Button) { onAction(item) }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
            LaunchedEffect(Unit) {
                // Keyed on Unit, so it runs once when the text slot enters composition. With an
                // empty items list, firstItem is never attached, and the request gives up after
                // its frame limit and returns false.
                requestFocusWhenReady(firstItem)
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

/** Delete confirmation, naming the item when [name] is given. Focus starts on the confirm button. */
@Composable
fun TvDeleteConfirmDialog(
    message: String,
    name: String? = null,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val confirmFocus = remember { FocusRequester() }
    // Needed only because TvDialogButton requires a requester; nothing here requests focus on it.
    val cancelFocus = remember { FocusRequester() }
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Column {
                Text(message)
                // Without a name only the message is shown; with one, the name follows in bold, 8
                // dp below.
                if (name != null) {
                    Text(
                        text = name,
                        modifier = Modifier.padding(top = 8.dp),
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            LaunchedEffect(Unit) {
                // Targets the Delete button, which is composed in the separate confirmButton slot;
                // requestFocusWhenReady waits until that button is attached.
                requestFocusWhenReady(confirmFocus)
            }
        },
        confirmButton = {
            TvDialogButton(
                text = stringResource(R.string.action_delete),
                onClick = onConfirm,
                focusRequester = confirmFocus,
            )
        },
        dismissButton = {
            TvDialogButton(
                text = stringResource(R.string.action_cancel),
                onClick = onDismiss,
                focusRequester = cancelFocus,
            )
        },
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

/** Shows a profile's share QR code with a close button. */
@Composable
fun TvQRCodeDialog(
    bitmap: Bitmap,
    onDismissRequest: () -> Unit,
) {
    val closeFocus = remember { FocusRequester() }
    // Converted once per bitmap; passing a different bitmap instance redoes the conversion.
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    AlertDialog(
        onDismissRequest = onDismissRequest,
        text = {
            Image(
                bitmap = image,
                contentDescription = stringResource(R.string.acc_qr_code),
                modifier = Modifier.size(280.dp),
            )
            LaunchedEffect(Unit) {
                // Close is the only focusable control, so focus goes there, and pressing centre at
                // once calls onDismissRequest.
                requestFocusWhenReady(closeFocus)
            }
        },
        confirmButton = {
            TvDialogButton(
                text = stringResource(R.string.action_close),
                onClick = onDismissRequest,
                focusRequester = closeFocus,
            )
        },
        containerColor = MaterialTheme.colorScheme.surface,
    )
}
