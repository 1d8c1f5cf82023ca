/*
 * Delete and save icons for a custom config screen, each with a localized content description so
 * screen readers announce the action.
 */
package com.belvetec.ang.ui.mobile.server

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

internal val customConfigDeleteIcon: @Composable () -> Unit = @Composable {
    Icon(
        painter =
            painterResource(
                id = R.drawable.ic_delete_24dp,
            ),
        contentDescription =
            stringResource(
                id = R.string.acc_delete,
            ),
    )
}

/**
 * Pairs the check-mark drawable with the save label, so accessibility announces the action rather
 * than the picture.
 */
internal val customConfigSaveIcon: @Composable () -> Unit = @Composable {
    Icon(
        painter =
            painterResource(
                id = R.drawable.ic_fab_check,
            ),
        contentDescription =
            stringResource(
                id = R.string.acc_save,
            ),
    )
}
