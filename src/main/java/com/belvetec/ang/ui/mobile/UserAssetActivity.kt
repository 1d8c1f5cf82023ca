/*
 * Shows the user's assets as a list and swaps it for an add/edit form. ScreenContent draws the
 * form while editViewModel.isOpen is true and the list otherwise. Tapping a row calls edit with
 * that asset, and the add button calls edit with null. The list reads userAssetsFlow from the
 * MainViewModel supplied through LocalMainViewModel. Its download, remove and reorder actions go
 * back to that same view model.
 */
package com.belvetec.ang.ui.mobile

import androidx.activity.compose.BackHandler
import androidx.activity.viewModels
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.belvetec.ang.R
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.util.Utils
import com.belvetec.ang.vm.MainViewModel

/**
 * Hosts the user asset list and, over it, the add/edit form of an asset.
 */
class UserAssetActivity : BaseComponentActivity() {
    private val mainViewModel: MainViewModel by viewModels()
    /**
     * Holds the asset, if any, that is open in the form; its isOpen flag picks which screen
     * ScreenContent draws.
     */
    private val editViewModel: ProfileEditViewModel by viewModels()

    @Composable
    override fun ScreenContent() {
        // Back is intercepted only while the form is open, where it closes the form and returns to
        // the list; while the list shows, normal back handling applies.
        BackHandler(editViewModel.isOpen) { editViewModel.close() }
        // UserAssetListScreen reads its view model from LocalMainViewModel, so it must be composed
        // inside this provider.
        CompositionLocalProvider(LocalMainViewModel provides mainViewModel) {
            if (editViewModel.isOpen) {
                UserAssetUrlScreen()
            } else {
                UserAssetListScreen(
                    onClickItem = { editViewModel.edit(it) },
                    onClickUrl = { editViewModel.edit(null) },
                )
            }
        }
    }
}

/**
 * Builds a row's subtitle by passing the asset's file through Utils.getUri and printing the result
 * as a string.
 */
fun userAssetSubtitle(asset: UserAsset): String {
    return Utils.getUri(asset.file).toString()
}

@Composable
fun UserAssetListScreen(onClickItem: (UserAsset) -> Unit, onClickUrl: () -> Unit) {
    val viewModel = LocalMainViewModel.current
    // Starts at the first item with no offset; remove later passes this same state to
    // stickyIndex() to choose the asset it deletes.
    val listState = rememberLazyListState(0,0)
    val userAssets by viewModel.userAssetsFlow.collectAsState(emptyList())
        // Rows are keyed by their remarks; row clicks go back to the activity, while download,
        // remove and move call MainViewModel directly.
        ListPage(
        listState = listState,
        list = userAssets,
        pageLabel = R.string.title_user_asset,
        columns = 1,
        keyFn = { asset -> asset.remarks },
        itemFn = { userAsset ->
            BigTextWithSubContent(
                bigText = userAsset.remarks,
                onClick = { onClickItem(userAsset) },
                subContent = userAssetSubtitle(userAsset)
            )
        },
        onFabClick = {
            viewModel.downloadGeoFiles()
        },
        fabIcon = downloadFileIcon,
        addIcon = addAssetIcon,
        editIcon = editIcon,
        removeIcon = deleteIcon,
        onAddClick = { onClickUrl() },
        onRemoveClick = {
            viewModel.removeUserAsset(listState.stickyIndex())
        },
        onItemMove = { from, to ->
            viewModel.moveUserAsset(from,to)
        },
        addPageLabel = R.string.title_user_asset_setting_add,
        editPageLabel = R.string.title_user_asset_setting,
        headerContent = {
            item {
                Text(
                    text = stringResource(id = R.string.title_user_asset_setting),
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(16.dp)
                )
            }
        }
        )
}

/**
 * These icons are private to this file, so they don't clash with same-named ones in the URL
 * screen; only edit and delete set a 24 dp size.
 */
private val addAssetIcon : @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_add_24dp),
        contentDescription = stringResource(R.string.acc_add_asset)
    )
}
private val downloadFileIcon : @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_cloud_download_24dp),
        contentDescription = stringResource(R.string.acc_download_file)
    )
}
private val editIcon : @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_edit_24dp),
        contentDescription = stringResource(R.string.acc_edit),
        modifier = Modifier.size(24.dp)
    )
}
private val deleteIcon : @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_delete_24dp),
        contentDescription = stringResource(R.string.acc_delete),
        modifier = Modifier.size(24.dp)
    )
}
