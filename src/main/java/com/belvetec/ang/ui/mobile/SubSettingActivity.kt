package com.belvetec.ang.ui.mobile

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R

/**
 * Resources resolve only inside composition, so each icon is a composable lambda rather than a
 * stored painter, and one file-level instance serves every use.
 */
private val addSubscriptionIcon = @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_add_24dp),
        contentDescription = stringResource(R.string.acc_add_subscription),
    )
}

private val moreIcon = @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_more_vert_24dp),
        contentDescription = stringResource(R.string.acc_more),
    )
}

private val updateText = @Composable {
    Text(text = stringResource(R.string.title_sub_update))
}

private val updateMoreText = @Composable {
    Text(text = stringResource(R.string.title_sub_update_more))
}

/**
 * Reuses the update title as its description, so screen readers announce this icon the same as the
 * update text.
 */
private val refreshIcon = @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_refresh_24dp),
        contentDescription = stringResource(R.string.title_sub_update),
    )
}

private val shareIcon = @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_share_24dp),
        contentDescription = stringResource(R.string.acc_share_subscription),
    )
}

private val editIcon = @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_edit_24dp),
        contentDescription = stringResource(R.string.acc_edit),
    )
}

private val deleteIcon = @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_delete_24dp),
        contentDescription = stringResource(R.string.acc_delete),
    )
}
