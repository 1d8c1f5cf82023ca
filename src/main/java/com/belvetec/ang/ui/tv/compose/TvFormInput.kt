/*
 * Renders a TV form text field that switches between a passive mode and an editing mode, driven by
 * the editor state passed in. While passive, the field is read-only and stripped of semantics. A
 * focusable, clickable box covering it carries the label, value and error for accessibility, and
 * starts editing when clicked. While editing, that box is gone and the caller's modifier moves
 * onto the field. The field and the box share the editor's interaction source, so focus on either
 * drives the field's colors; keyboard options are adjusted for secure and Latin-only entry before
 * reaching a BasicTextField with the outlined decoration.
 */
package com.belvetec.ang.ui.tv.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * One TV form text field rendered by Compose.
 *
 * While passive, the text field is read-only and a clickable box laid over it
 * takes focus and starts editing when activated. While editing, the text field
 * is editable and the overlay is removed.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun TvFormInput(
    label: String,
    input: TextFieldState,
    editor: TvTextFieldState,
    modifier: Modifier = Modifier,
    passiveModifier: Modifier = Modifier,
    enabled: Boolean = true,
    placeholder: String? = null,
    singleLine: Boolean = false,
    isError: Boolean = false,
    announceValue: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    supportingText: String? = null,
    errorDescription: String? = null,
    inputTransformation: InputTransformation? = null,
    secureTextEntry: Boolean = false,
    latinOnly: Boolean = false,
) {
    // Shadows the parameter, so every later use sees the secure and Latin-only adjustments rather
    // than the caller's raw options.
    val keyboardOptions = tvKeyboardOptions(keyboardOptions, secureTextEntry, latinOnly)
    // A disabled field renders as passive even if the editor still reports editing, so the passive
    // box returns in the same composition that disables it, before the effect below ends the edit.
    val isEditing = editor.isEditing && enabled
    // Only an erroring field announces an error, and visible supporting text wins over the
    // description. For example, with isError true, supportingText "Required" and errorDescription
    // "Missing", the box reports "Required". With isError false, nothing is reported.
    val passiveErrorDescription = if (isError) {
        supportingText ?: errorDescription
    } else {
        null
    }

    // Keyed on enabled, so it runs on first composition and on every change. Disabling a field
    // mid-edit ends editing, so the editor agrees with the passive rendering already chosen above.
    LaunchedEffect(enabled) {
        if (!enabled && editor.isEditing) {
            editor.finishEditing()
        }
    }

    // The box and the field stack from the top-start corner; the passive box uses matchParentSize
    // so it covers exactly the field's area.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Bring-into-view, size reporting and the editor focus hook are attached in both modes, so
        // the editor keeps its measurements and requesters while the mode switches.
        OutlinedTextField(
            state = input,
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (isEditing) {
                        // The caller's modifier sits on the field only while editing and on the
                        // passive box otherwise, so it always applies to whichever element is
                        // active.
                        modifier
                    } else {
                        // The passive overlay carries the semantics instead of the field.
                        Modifier.clearAndSetSemantics { }
                    },
                )
                .bringIntoViewRequester(editor.bringIntoViewRequester)
                .onSizeChanged { editor.setMeasuredSize(it) }
                .tvTextFieldEditorFocus(editor),
            enabled = enabled,
            // Passive = read-only; editing = editable.
            readOnly = !isEditing,
            label = { Text(label) },
            placeholder = placeholder?.let { text -> { Text(text) } },
            supportingText = supportingText?.let { text -> { Text(text) } },
            isError = isError,
            inputTransformation = inputTransformation,
            keyboardOptions = keyboardOptions,
            lineLimits = if (singleLine) {
                // A single-line field keeps its text on one line; the decorator also checks this
                // value to decide its singleLine layout.
                TextFieldLineLimits.SingleLine
            } else {
                // A multi-line field grows with its text until it is five lines tall.
                TextFieldLineLimits.MultiLine(maxHeightInLines = 5)
            },
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = if (isEditing) {
                    // While editing, the focused container stays transparent as usual for an
                    // outlined field.
                    Color.Transparent
                } else {
                    // While passive, focus lands on the box; through the shared interaction source
                    // the field still counts as focused, and this fill marks it as the current
                    // item.
                    MaterialTheme.colorScheme.primaryContainer
                },
            ),
            interactionSource = editor.interactionSource,
        )

        // The passive box exists only while not editing, so in edit mode clicks and keys reach the
        // field directly.
        if (!isEditing) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .then(modifier)
                    .then(passiveModifier)
                    .focusRequester(editor.passiveFocusRequester)
                    .semantics(mergeDescendants = false) {
                        // The label becomes the box's description because the field's own
                        // semantics are cleared in passive mode.
                        contentDescription = label
                        if (announceValue && input.text.isNotBlank()) {
                            // The value is read out only when allowed and when not blank, so an
                            // empty field announces just its label.
                            stateDescription = input.text.toString()
                        }
                        if (passiveErrorDescription != null) {
                            // Only set when the error is live and some text exists to describe it.
                            error(passiveErrorDescription)
                        }
                    }
                    .clickable(
                        interactionSource = editor.interactionSource,
                        indication = null,
                        enabled = enabled,
                        onClickLabel = null,
                        role = Role.Button,
                        onClick = { editor.beginEditing() },
                    ),
            )
        }
    }
}

/**
 * A secure entry asks the IME for its password form of the keyboard (no suggestions, no learning);
 * a Latin-only entry asks it for a Latin layout.
 */
private fun tvKeyboardOptions(
    options: KeyboardOptions,
    secureTextEntry: Boolean,
    latinOnly: Boolean,
): KeyboardOptions {
    // Each step copies the previous result, so secure and Latin-only adjustments combine.
    var result = options
    if (secureTextEntry) {
        // A numeric keyboard becomes the numeric password form, while every other type becomes the
        // general password type. Autocorrect is turned off in both cases.
        result = result.copy(
            keyboardType = if (options.keyboardType == KeyboardType.Number) KeyboardType.NumberPassword else KeyboardType.Password,
            autoCorrectEnabled = false,
        )
    }
    // Hints English to the IME so it offers a Latin layout; the keyboard type chosen above is
    // kept.
    if (latinOnly) result = result.copy(hintLocales = LocaleList("en"))
    return result
}

/**
 * The outlined text field over a [TextFieldState]: a BasicTextField with the outlined decoration.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OutlinedTextField(
    state: TextFieldState,
    modifier: Modifier,
    enabled: Boolean,
    readOnly: Boolean,
    label: @Composable () -> Unit,
    placeholder: (@Composable () -> Unit)?,
    supportingText: (@Composable () -> Unit)?,
    isError: Boolean,
    inputTransformation: InputTransformation?,
    keyboardOptions: KeyboardOptions,
    lineLimits: TextFieldLineLimits,
    shape: Shape,
    colors: TextFieldColors,
    interactionSource: MutableInteractionSource,
) {
    // Focus is read from the shared interaction source, so focus on the passive box also counts
    // here.
    val focused by interactionSource.collectIsFocusedAsState()
    // Precedence is disabled, then error, then focused: a disabled field with an error uses the
    // disabled color.
    val textColor = when {
        !enabled -> colors.disabledTextColor
        isError -> colors.errorTextColor
        focused -> colors.focusedTextColor
        else -> colors.unfocusedTextColor
    }
    // The outlined Material decoration is rebuilt around a state-based BasicTextField. The current
    // text is passed as the value so the decoration can place the label and placeholder.
    // singleLine comes from comparing the line limits with SingleLine, and no visual
    // transformation is applied. The minimum size comes from the Material outlined defaults.
    BasicTextField(
        state = state,
        modifier = modifier
            .padding(top = 8.dp)
            .defaultMinSize(OutlinedTextFieldDefaults.MinWidth, OutlinedTextFieldDefaults.MinHeight),
        enabled = enabled,
        readOnly = readOnly,
        inputTransformation = inputTransformation,
        textStyle = LocalTextStyle.current.merge(TextStyle(color = textColor)),
        keyboardOptions = keyboardOptions,
        lineLimits = lineLimits,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(if (isError) colors.errorCursorColor else colors.cursorColor),
        decorator = TextFieldDecorator { innerTextField ->
            OutlinedTextFieldDefaults.DecorationBox(
                value = state.text.toString(),
                innerTextField = innerTextField,
                enabled = enabled,
                singleLine = lineLimits == TextFieldLineLimits.SingleLine,
                visualTransformation = VisualTransformation.None,
                interactionSource = interactionSource,
                isError = isError,
                label = label,
                placeholder = placeholder,
                supportingText = supportingText,
                colors = colors,
                container = {
                    OutlinedTextFieldDefaults.Container(
                        enabled = enabled,
                        isError = isError,
                        interactionSource = interactionSource,
                        colors = colors,
                        shape = shape,
                    )
                },
            )
        },
    )
}
