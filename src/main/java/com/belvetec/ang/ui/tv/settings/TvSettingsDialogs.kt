/*
 * Compose dialogs for TV settings: one edits a single text value, the other picks one value from a
 * labelled list. The edit dialog keeps its own TextFieldState and hands the text to onConfirm only
 * when OK is pressed. Inside the text slot it works out the keyboard clearance and which focus
 * target sits above the buttons, and pushes both up to dialog-level state through SideEffect.
 * D-pad focus is wired by hand with FocusRequesters: the field goes down to Cancel, both buttons
 * go up to the active field, and Cancel and OK link sideways. The list dialog starts scrolled to
 * the current value and focuses it, or focuses Cancel when there are no options.
 */
package com.belvetec.ang.ui.tv.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import com.belvetec.ang.R
import com.belvetec.ang.ui.tv.compose.TvDialogButton
import com.belvetec.ang.ui.tv.compose.TvFormInput
import com.belvetec.ang.ui.tv.compose.dpadFocusOutline
import com.belvetec.ang.ui.tv.compose.requestFocusWhenReady
import com.belvetec.ang.ui.tv.compose.rememberTvTextFieldState

@Composable
fun TvSettingsEditDialog(
    title: String,
    value: String,
    isPassword: Boolean,
    keyboardNumber: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // remember has no key, so the state is seeded from value once; a new value passed while the
    // dialog is shown does not replace the typed text.
    val text = remember { TextFieldState(value) }
    val focusRequester = remember { FocusRequester() }
    val cancelFocusRequester = remember { FocusRequester() }
    val confirmFocusRequester = remember { FocusRequester() }
    // Target of Up from both buttons. It starts as the outer field requester, and the SideEffect
    // swaps in the editor's requester while the field is being edited.
    var activeFieldRequester by remember { mutableStateOf(focusRequester) }
    // Extra bottom padding on top of imePadding. It is written from the text slot and read by the
    // dialog modifier.
    var imePaddingBottom by remember { mutableStateOf(0.dp) }

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier
            .navigationBarsPadding()
            .imePadding()
            .padding(bottom = imePaddingBottom),
        properties = DialogProperties(decorFitsSystemWindows = false),
        title = { Text(title) },
        text = {
            val fieldState = rememberTvTextFieldState(focusRequester)
            val measuredImeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
            val expectedImeBottom = tvSettingsImeClearance(
                visible = fieldState.imeWasVisible,
                bottomInset = measuredImeBottom,
            )
            SideEffect {
                // Both states are read outside this slot, so writing them after composition
                // recomposes the dialog modifier and the buttons with the new values.
                imePaddingBottom = expectedImeBottom
                activeFieldRequester = if (fieldState.isEditing) {
                    fieldState.editorFocusRequester
                } else {
                    focusRequester
                }
            }
            val keyboardOptions = when {
                // Password wins when isPassword and keyboardNumber are both true.
                isPassword -> KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Password,
                )
                keyboardNumber -> KeyboardOptions(keyboardType = KeyboardType.Number)
                else -> KeyboardOptions.Default
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                // Down from the field goes explicitly to Cancel, so D-pad focus reaches the
                // buttons below the scrolling column.
                TvFormInput(
                    label = title,
                    input = text,
                    editor = fieldState,
                    modifier = Modifier.focusProperties { down = cancelFocusRequester },
                    secureTextEntry = isPassword,
                    latinOnly = !isPassword,
                    keyboardOptions = keyboardOptions,
                )
            }
            LaunchedEffect(Unit) {
                // Runs once when the slot enters composition. It focuses the outer field, not the
                // editor.
                requestFocusWhenReady(focusRequester)
            }
        },
        confirmButton = {
            TvSettingsEditActions(
                activeField = activeFieldRequester,
                cancel = cancelFocusRequester,
                confirm = confirmFocusRequester,
                onDismiss = onDismiss,
                onConfirm = { onConfirm(text.text.toString()) },
            )
        },
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

/**
 * Cancel and OK sit right-aligned. Up leads to whichever requester is active, and start/end link
 * the two buttons to each other.
 */
@Composable
private fun TvSettingsEditActions(
    activeField: FocusRequester,
    cancel: FocusRequester,
    confirm: FocusRequester,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        TvDialogButton(
            text = stringResource(R.string.action_cancel),
            onClick = onDismiss,
            modifier = Modifier.focusProperties {
                // activeField comes from state, so when it changes the buttons recompose and Up
                // follows the new target.
                up = activeField
                end = confirm
            },
            focusRequester = cancel,
        )
        TvDialogButton(
            text = stringResource(R.string.action_ok),
            onClick = onConfirm,
            modifier = Modifier.focusProperties {
                up = activeField
                start = cancel
            },
            focusRequester = confirm,
        )
    }
}

/**
 * bottomInset is in pixels. For example, visible=true with bottomInset=0 gives 240.dp,
 * visible=true with 300 gives 0.dp because imePadding already covers it, and visible=false gives
 * 0.dp.
 */
fun tvSettingsImeClearance(
    visible: Boolean,
    bottomInset: Int,
): Dp {
    // Reserves room for the keyboard when it was shown but the IME inset reads zero.
    return if (visible && bottomInset == 0) 240.dp else 0.dp
}

@Composable
fun TvSettingsListDialog(
    title: String,
    options: List<Pair<String, String>>,
    selectedValue: String?,
    onDismiss: () -> Unit,
    onSelected: (String) -> Unit,
) {
    // indexOfFirst returns -1 when selectedValue is null or not among the options, and that is
    // coerced to 0. For example, three options with selectedValue "x" give index 0, so the first
    // row takes the initial focus. An empty list also gives 0.
    val initialIndex = options.indexOfFirst { it.second == selectedValue }.coerceAtLeast(0)
    // This is null for an empty list, so no row gets selectedRequester.
    val initialFocusValue = options.getOrNull(initialIndex)?.second
    // The initial index applies only when the state is first created, which places the focus row
    // in the first visible slot.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialIndex)
    val selectedRequester = remember { FocusRequester() }
    val cancelRequester = remember { FocusRequester() }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TvDialogButton(
                text = stringResource(R.string.action_cancel),
                onClick = onDismiss,
                focusRequester = cancelRequester,
            )
        },
        title = { Text(title) },
        text = {
            LazyColumn(state = listState) {
                // LazyColumn keys must be unique, so each option value must appear only once.
                items(options, key = { it.second }) { (label, value) ->
                    val isSelected = value == selectedValue
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .dpadFocusOutline(
                                focusRequester = if (value == initialFocusValue) selectedRequester else null,
                            )
                            .selectable(
                                selected = isSelected,
                                role = Role.RadioButton,
                                onClick = { onSelected(value) },
                            )
                            .padding(horizontal = 8.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick=null makes the radio purely visual, and clearing its semantics
                        // leaves the Row's selectable as the single clickable, focusable radio
                        // node.
                        RadioButton(
                            selected = isSelected,
                            onClick = null,
                            modifier = Modifier.clearAndSetSemantics { },
                        )
                        Text(label)
                    }
                }
            }
            LaunchedEffect(Unit) {
                // An empty list has no row holding selectedRequester, so focus goes to Cancel
                // instead.
                requestFocusWhenReady(if (options.isEmpty()) cancelRequester else selectedRequester)
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    )
}
