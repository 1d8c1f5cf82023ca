package com.belvetec.ang.ui.mobile.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.belvetec.ang.R

/** Cancel button label: `action_cancel`. */
@Composable
private fun RowScope.CancelText() {
    // The RowScope receiver lets this be passed directly as a Material3 button's content lambda.
    Text(text = stringResource(R.string.action_cancel))
}

/** Close button label: `action_close`. */
@Composable
private fun RowScope.CloseText() {
    // The RowScope receiver matches a button's content slot.
    Text(text = stringResource(R.string.action_close))
}

/** Empty dialog content. */
@Composable
private fun DialogEmptyContent() {
}

/** Delete icon: `ic_delete_24dp` at 18dp, without a content description. */
@Composable
private fun DeleteIcon() {
    // A null description marks the icon as decorative, so accessibility services skip it. The
    // explicit size overrides the icon's default sizing.
    Icon(
        painter = painterResource(R.drawable.ic_delete_24dp),
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
}
