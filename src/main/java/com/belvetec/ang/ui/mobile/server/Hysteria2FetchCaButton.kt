/*
 * Label for a Hysteria2 fetch-CA button, typed with a RowScope receiver to fit a Material 3
 * button's content slot.
 */
package com.belvetec.ang.ui.mobile.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

internal val hysteria2FetchCaButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
        text =
            stringResource(
                id = R.string.pinned_ca256_action_fetch,
            ),
    )
}
