package com.belvetec.ang.ui.mobile

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R

/**
 * Private to this file, so SubSettingActivity.kt can declare its own deleteIcon in the same
 * package without clashing.
 */
private val deleteIcon = @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_delete_24dp),
        contentDescription = stringResource(R.string.acc_delete),
    )
}

private val saveIcon = @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_fab_check),
        contentDescription = stringResource(R.string.acc_save),
    )
}
