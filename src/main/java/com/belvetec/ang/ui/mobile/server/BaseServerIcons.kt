/*
 * Composable lambdas for a server editing screen: a fetch-CA button label, and back, delete and
 * save icons. Each is a top-level value of composable function type, so one instance can be passed
 * to any matching slot without building a new lambda on each recomposition. Drawables and
 * localized descriptions are resolved from resources only when the lambda is composed.
 */
package com.belvetec.ang.ui.mobile.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so this label can be
 * passed directly as a button body.
 */
internal val baseServerFetchCaButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
        text =
            stringResource(
                id = R.string.pinned_ca256_action_fetch,
            ),
    )
}

internal val baseServerBackIcon: @Composable () -> Unit = @Composable {
    Icon(
        painter =
            painterResource(
                id = R.drawable.ic_arrow_back_24dp,
            ),
        contentDescription =
            stringResource(
                id = R.string.acc_back,
            ),
    )
}

internal val baseServerDeleteIcon: @Composable () -> Unit = @Composable {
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

internal val baseServerSaveIcon: @Composable () -> Unit = @Composable {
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
