/*
 * Delete and save icons for a server group screen; each resolves its drawable and localized
 * content description from resources when composed.
 */
package com.belvetec.ang.ui.mobile.server

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

/**
 * No tint is passed, so Icon takes its color from the surrounding content color.
 */
internal val serverGroupDeleteIcon: @Composable () -> Unit = @Composable {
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

internal val serverGroupSaveIcon: @Composable () -> Unit = @Composable {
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
