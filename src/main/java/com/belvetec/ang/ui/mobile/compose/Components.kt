package com.belvetec.ang.ui.mobile.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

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
