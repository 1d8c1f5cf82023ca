package com.belvetec.ang.ui.mobile.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.belvetec.ang.R

/**
 * Full-width `LinearProgressIndicator` colored with the secondary
 * scheme role, shown inside an `AnimatedVisibility`.
 */
@Composable
private fun AnimatedVisibilityScope.AnimatedProgress() {
    // No progress value is passed, so this is the indeterminate form that keeps animating until
    // the enclosing AnimatedVisibility hides it.
    LinearProgressIndicator(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.secondary
    )
}

/** Back navigation icon: `ic_arrow_back_24dp`. */
@Composable
private fun ArrowBackIcon() {
    // The description comes from a string resource, so screen readers announce the back action in
    // the current locale.
    Icon(
        painter = painterResource(R.drawable.ic_arrow_back_24dp),
        contentDescription = stringResource(R.string.acc_back)
    )
}

/** Empty row content. */
@Composable
private fun RowScope.EmptyRowContent() {
}

/**
 * Clear icon using the framework's stock `ic_menu_close_clear_cancel`,
 * with an untranslated `"Clear"` description.
 */
@Composable
private fun MenuCloseIcon() {
    // The drawable is resolved from the framework's android.R, not the app's own resources.
    Icon(
        painter = painterResource(android.R.drawable.ic_menu_close_clear_cancel),
        contentDescription = "Clear"
    )
}

/**
 * Top bar of a secondary screen: back button, title, optional actions and, while [isLoading], an
 * indeterminate progress line under the bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(
    title: String,
    onBackClick: () -> Unit,
    isLoading: Boolean = false,
    actions: @Composable RowScope.() -> Unit = { EmptyRowContent() },
) {
    Column {
        TopAppBar(
            title = { Text(text = title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = {
                IconButton(onClick = onBackClick) { ArrowBackIcon() }
            },
            actions = actions,
        )
        AnimatedVisibility(visible = isLoading) { AnimatedProgress() }
    }
}

/** The app's standard thin divider line. */
@Composable
fun AppDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier = modifier, thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
}

/** Divider between list rows. */
@Composable
fun ItemDivider() {
    AppDivider()
}

/** Spacer as tall as the navigation-bar inset, for screens whose Scaffold adds no insets. */
@Composable
fun NavigationBarsSpacer() {
    Spacer(modifier = Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
}

/** Plain section header of a form or settings list. */
@Composable
fun PreferenceGroupHeader(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}

/** Section header that expands or collapses its group; a tap reports the new state. */
@Composable
fun CollapsiblePreferenceGroupHeader(
    text: String,
    expanded: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onToggle(!expanded) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PreferenceGroupHeader(text, Modifier.weight(1f))
        Icon(
            painter = painterResource(R.drawable.ic_expand_more_24dp),
            contentDescription = null,
            modifier = Modifier.padding(end = 16.dp).rotate(if (expanded) 180f else 0f),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}

/**
 * Labelled single-line text field of the editor forms. Inside an editor that provides
 * [LocalEditorFocus], the field registers itself so its focus survives recreation.
 */
@Composable
fun FormTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String? = null,
) {
    val focusTarget = LocalEditorFocus.current?.target() ?: Modifier
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).then(focusTarget),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = true,
    )
}
