/*
 * Builds the add/edit form for a user asset: a URL field and a remarks field, each bound to a
 * ProfileEditViewModel property, passed to ProfilePage with save and delete icons and page titles.
 * viewModel() resolves the instance from the nearest ViewModelStoreOwner, so under the hosting
 * activity the form shows what edit() set up.
 */
package com.belvetec.ang.ui.mobile

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel

import com.belvetec.ang.R

@Composable
fun UserAssetUrlScreen() {
    val viewModel: ProfileEditViewModel = viewModel()
    viewModel.initAssets()
    ProfilePage(viewModel, listOf(
        InputInfo(labelResId = R.string.url, editTextGetter = viewModel::url),
        InputInfo(labelResId = R.string.remarks, editTextGetter = viewModel::remarks),
    ),
        deleteIcon = deleteIcon,
        saveIcon = saveIcon,
        addPageLabel = R.string.title_user_asset_setting_add,
        editPageLabel = R.string.title_user_asset_setting,
        )
}

/**
 * File-private, so it doesn't clash with the list screen's deleteIcon; unlike that one, it sets no
 * size.
 */
private val deleteIcon : @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_delete_24dp),
        contentDescription = stringResource(R.string.acc_delete)
    )
}

private val saveIcon : @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_fab_check),
        contentDescription = stringResource(R.string.acc_save)
    )
}
