/*
 * Composable pieces of a proxy chain editor: save, delete and add-member action icons, a header
 * for the member list, and a smaller tinted icon for removing one member. As top-level values of
 * composable function type, they can be passed straight to slots and stay the same instance across
 * recompositions.
 */
package com.belvetec.ang.ui.mobile.server

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.belvetec.ang.R

internal val proxyChainSaveIcon: @Composable () -> Unit = @Composable {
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

internal val proxyChainDeleteIcon: @Composable () -> Unit = @Composable {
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

internal val proxyChainAddMemberIcon: @Composable () -> Unit = @Composable {
    Icon(
        painter =
            painterResource(
                id = R.drawable.ic_add_24dp,
            ),
        contentDescription =
            stringResource(
                id = R.string.acc_add_member,
            ),
    )
}

/**
 * The LazyItemScope receiver lets this be handed directly to a lazy list item call. Padding is 8dp
 * above and below and 16dp at the start, with none at the end. The text style is read from the
 * current MaterialTheme.
 */
internal val proxyChainMembersHeader: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(
        text =
            stringResource(
                id = R.string.server_proxy_chain_members,
            ),
        modifier =
            Modifier.padding(
                top = 8.dp,
                bottom = 8.dp,
                start = 16.dp,
            ),
        style =
            MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Unlike the other icons, this one is shrunk to 20dp and tinted with the theme's onSurfaceVariant
 * color. It reuses the delete drawable but announces remove rather than delete.
 */
internal val proxyChainRemoveMemberIcon: @Composable () -> Unit = @Composable {
    Icon(
        painter =
            painterResource(
                id = R.drawable.ic_delete_24dp,
            ),
        contentDescription =
            stringResource(
                id = R.string.acc_remove,
            ),
        modifier =
            Modifier.size(20.dp),
        tint =
            MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
