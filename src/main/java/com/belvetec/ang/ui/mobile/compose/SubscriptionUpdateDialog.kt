package com.belvetec.ang.ui.mobile.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

/** Cancel button label: `action_cancel`. */
@Composable
private fun RowScope.SubscriptionCancelText() {
    // The RowScope receiver matches a button's content slot.
    Text(text = stringResource(R.string.action_cancel))
}

/** Title text: `title_sub_update_more` in `titleMedium`. */
@Composable
private fun MoreText() {
    // The style is set explicitly so the title does not inherit the surrounding text style.
    Text(
        text = stringResource(R.string.title_sub_update_more),
        style = MaterialTheme.typography.titleMedium
    )
}

/** OK button label: `action_ok`. */
@Composable
private fun RowScope.OkText() {
    // The RowScope receiver matches a button's content slot.
    Text(text = stringResource(R.string.action_ok))
}
