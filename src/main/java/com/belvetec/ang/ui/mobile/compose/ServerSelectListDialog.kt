package com.belvetec.ang.ui.mobile.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

/** Search icon: `ic_search_24dp`, described by `acc_search`. */
@Composable
private fun SearchIcon() {
    // The description is localized through a string resource, so screen readers announce the
    // search action.
    Icon(
        painter = painterResource(R.drawable.ic_search_24dp),
        contentDescription = stringResource(R.string.acc_search)
    )
}

/**
 * Clear icon using the framework's stock `ic_menu_close_clear_cancel`,
 * without a content description.
 */
@Composable
private fun ClearIcon() {
    // A null description marks the icon as decorative, so accessibility services skip it.
    Icon(
        painter = painterResource(android.R.drawable.ic_menu_close_clear_cancel),
        contentDescription = null
    )
}

/** Search field label: `menu_item_search`. */
@Composable
private fun SearchText() {
    Text(text = stringResource(R.string.menu_item_search))
}

/** Cancel button label: `action_cancel`. */
@Composable
private fun RowScope.ServerSelectCancelText() {
    // The RowScope receiver lets this serve directly as a button's content lambda.
    Text(text = stringResource(R.string.action_cancel))
}

/** Empty content. */
@Composable
private fun ServerSelectEmptyContent() {
}
