/*
 * Builds two TV controls for D-pad use: an icon button whose text label slides in only while the
 * button holds focus, and a top-bar search row made of a text field and a clear button. The button
 * keeps its focus flag in local state, and that flag drives the animated label. The search field
 * gets its editing state from rememberTvTextFieldState and starts editing once the field is first
 * composed. Both the field box and the clear button receive the same focusOrder list and
 * onMoveDown callback, so D-pad navigation stays consistent across the row.
 */
package com.belvetec.ang.ui.tv.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R

/**
 * All four enter and exit animations of the label share this duration in milliseconds, so the
 * width change and the fade start and finish together.
 */
private const val TV_FOCUS_EXPANSION_DURATION_MILLIS = 100

/**
 * The label shows on screen only while the button is focused, but it is also the default
 * accessibility description. Passing a null contentDescription adds no semantics node at all.
 */
@Composable
fun TvIconButton(
    icon: Painter,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    enabled: Boolean = true,
    containerColor: Color = Color.Transparent,
    contentColor: Color? = null,
    contentDescription: String? = label,
) {
    // onFocusChanged writes this flag and FocusedActionLabel reads it. It starts false, so the
    // label stays hidden until focus arrives.
    val focused = remember { mutableStateOf(false) }
    // A 24dp corner radius on a 48dp-tall row makes the ends fully round. The same radius goes to
    // the focus outline so the outline matches the background shape.
    val shape = RoundedCornerShape(24.dp)
    val resolvedContentColor = contentColor ?: MaterialTheme.colorScheme.onSurface
    val interactionSource = remember { MutableInteractionSource() }
    // A disabled button is dimmed to 38% opacity but still takes the same space in the layout. The
    // alpha also dims the background and outline that come after it in the chain.
    val buttonModifier =
        modifier
            .height(48.dp)
            .alpha(if (enabled) 1f else 0.38f)
            .background(containerColor, shape)
            .dpadFocusOutline(
                focusRequester = focusRequester,
                shape = 24.dp,
                // A transparent container gets no fill colour for the focus outline
                enabledFillColor = containerColor.takeIf { it != Color.Transparent },
            ).onFocusChanged { focused.value = it.isFocused }
    Row(
        modifier =
            buttonModifier
                .then(
                    if (contentDescription == null) {
                        Modifier
                    } else {
                        // mergeDescendants folds the icon and label into one node, so a screen
                        // reader announces the button once with this description.
                        Modifier.semantics(mergeDescendants = true) {
                            this.contentDescription = contentDescription
                        }
                    },
                ).clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                ).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description is null because the surrounding row already carries it.
        Icon(
            painter = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = resolvedContentColor,
        )
        FocusedActionLabel(
            visible = focused.value,
            label = label,
            color = resolvedContentColor,
        )
    }
}

/**
 * The label expands horizontally from zero width, so the button grows wider while focused and
 * shrinks back on exit.
 */
@Composable
private fun FocusedActionLabel(
    visible: Boolean,
    label: String,
    color: Color,
    gap: Dp = 8.dp,
) {
    AnimatedVisibility(
        visible = visible,
        enter =
            expandHorizontally(
                animationSpec = tween(TV_FOCUS_EXPANSION_DURATION_MILLIS),
            ) + fadeIn(animationSpec = tween(TV_FOCUS_EXPANSION_DURATION_MILLIS)),
        exit =
            shrinkHorizontally(
                animationSpec = tween(TV_FOCUS_EXPANSION_DURATION_MILLIS),
            ) + fadeOut(animationSpec = tween(TV_FOCUS_EXPANSION_DURATION_MILLIS)),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spacer sits inside the animated content, so the gap disappears with the label
            // and the icon stays centred in the padding when unfocused.
            Spacer(modifier = Modifier.width(gap))
            Text(
                text = label,
                modifier = Modifier.clearAndSetSemantics {},
                color = color,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

@Composable
fun TvTopBarSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    focusRequester: FocusRequester,
    clearFocusRequester: FocusRequester,
    focusOrder: List<FocusRequester>,
    onMoveDown: () -> Boolean,
) {
    // The state is remembered per focusRequester; a different requester yields a new state.
    val state = rememberTvTextFieldState(focusRequester)

    // Keyed on state, so editing begins once when the field appears and restarts only if the state
    // instance changes.
    LaunchedEffect(state) {
        state.beginEditing()
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier =
                Modifier
                    .weight(1f)
                    .tvSearchFieldFocus(state, focusOrder, onMoveDown),
        ) {
            // The field stays read-only until the state is editing, so D-pad focus passing over it
            // cannot enter text. Its interactionSource is the state's, so the state sees the
            // field's interactions.
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .tvTextFieldEditorFocus(state),
                readOnly = !state.isEditing,
                textStyle =
                    TextStyle(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 16.sp,
                    ),
                placeholder = { Text(text = stringResource(android.R.string.search_go)) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                singleLine = true,
                interactionSource = state.interactionSource,
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        cursorColor = MaterialTheme.colorScheme.secondary,
                        selectionColors =
                            TextSelectionColors(
                                handleColor = MaterialTheme.colorScheme.secondary,
                                backgroundColor = MaterialTheme.colorScheme.secondary.copy(alpha = 0.4f),
                            ),
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                    ),
            )
        }
        // The clear button exists only while the query has text. For example, with query "ab", a
        // click sends "" and asks the field for focus; on the next composition the button is
        // removed, so focus is not left on a vanished control.
        if (query.isNotEmpty()) {
            TvIconButton(
                icon = painterResource(android.R.drawable.ic_menu_close_clear_cancel),
                label = stringResource(R.string.action_clear),
                onClick = {
                    onQueryChange("")
                    focusRequester.requestFocus()
                },
                modifier = Modifier.dpadTopBarFocusNavigation(clearFocusRequester, focusOrder, onMoveDown),
                focusRequester = clearFocusRequester,
            )
        }
    }
}
