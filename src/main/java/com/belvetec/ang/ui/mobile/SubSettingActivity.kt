/*
 * Lists every saved subscription and routes each action on it. SubSettingActivity collects the
 * view model's subscription and loading flows and renders one reorderable row per subscription
 * through SubSettingLazyItem. It hosts the share, QR, delete and bulk-update dialogs at screen
 * level. Rows receive the shared shareTarget and removeTarget states, and a non-null value is what
 * shows the matching dialog. Adding and editing hand off to SubEditActivity, and the list is
 * reloaded on every resume so its changes show up. SubSettingItemContent and SubscriptionInfo draw
 * a row's body and its usage details.
 */
package com.belvetec.ang.ui.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.text.format.Formatter
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.extension.toast
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.main.SubscriptionInfoUiModel
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.ui.mobile.compose.DeleteConfirmDialog
import com.belvetec.ang.ui.mobile.compose.NavigationBarsSpacer
import com.belvetec.ang.ui.mobile.compose.SelectListDialog
import com.belvetec.ang.ui.mobile.compose.SubscriptionUpdateDialog
import com.belvetec.ang.util.QRCodeDecoder
import com.belvetec.ang.util.Utils
import com.belvetec.ang.vm.MainViewModel
import com.belvetec.ang.vm.SubscriptionsViewModel
import com.belvetec.ang.vm.toUiModel
import java.text.DateFormat
import java.util.Date
import sh.calvin.reorderable.rememberReorderableLazyListState

/**
 * Icon and text slots are top-level composable lambdas, created once and passed as content or text
 * to the buttons and menu items below.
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

/**
 * Labels for the two entries of the overflow menu.
 */
private val updateText = @Composable {
    Text(text = stringResource(R.string.title_sub_update))
}

private val updateMoreText = @Composable {
    Text(text = stringResource(R.string.title_sub_update_more))
}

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

/** The subscription list: add, update, share, edit, enable, remove and reorder subscriptions. */
class SubSettingActivity : BaseComponentActivity() {
    private val viewModel: SubscriptionsViewModel by viewModels()

    /**
     * Also runs on first start, not only when coming back from the editor.
     */
    override fun onResume() {
        super.onResume()
        // Picks up what SubEditActivity saved.
        viewModel.reload()
    }

    /**
     * An empty guid opens the editor in add mode; any other guid loads that subscription there.
     */
    private fun openEditor(guid: String) {
        startActivity(Intent(this, SubEditActivity::class.java).putExtra(SubEditActivity.EXTRA_SUB_ID, guid))
    }

    @Composable
    override fun ScreenContent() {
        val subs by viewModel.subscriptions.collectAsState()
        val isLoading by viewModel.isLoading.collectAsState()
        // Observed stored flag, default false, that decides whether a row's delete asks for
        // confirmation first.
        val confirmRemove by MmkvManager.rememberMmkvBool(MainViewModel.PREF_CONFIRM_REMOVE, false)
        // Set from a row's share button; only the second value, the URL, is used by the dialog
        // below. It is held as MutableState rather than a delegate so that rows can write it.
        val shareTarget = remember { mutableStateOf<Pair<String, String>?>(null) }
        val removeTarget = remember { mutableStateOf<SubscriptionDeleteTarget?>(null) }
        // Non-null while the QR dialog is open.
        var qrBitmap by remember { mutableStateOf<Bitmap?>(null) }
        var showMenu by remember { mutableStateOf(false) }
        var showUpdateDialog by remember { mutableStateOf(false) }
        val listState = rememberLazyListState()
        // Drag callbacks move the entry in the view model by list index. Rows occupy indexes 0
        // until subs.size and the spacer item comes after them, so these indexes line up with
        // positions in subs; dragging the third row to the top calls move(2, 0).
        val reorderState = rememberReorderableLazyListState(listState) { from, to ->
            viewModel.move(from.index, to.index)
        }

        Scaffold(
            topBar = {
                AppTopBar(stringResource(R.string.title_sub_setting), onBackClick = ::finish, isLoading = isLoading) {
                    IconButton(onClick = { openEditor("") }, content = addSubscriptionIcon)
                    // The Box anchors the dropdown to the overflow button.
                    Box {
                        IconButton(onClick = { showMenu = true }, content = moreIcon)
                        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                            // Each item closes the menu before acting, so the menu does not stay
                            // open over the dialog or during the update.
                            DropdownMenuItem(text = updateText, onClick = {
                                showMenu = false
                                viewModel.updateAll()
                            })
                            DropdownMenuItem(text = updateMoreText, onClick = {
                                showMenu = false
                                showUpdateDialog = true
                            })
                        }
                    }
                }
            },
            contentWindowInsets = WindowInsets(0)
        ) { padding ->
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize().padding(padding)) {
                // Keyed by guid so that a row keeps its Compose state and reorder identity when
                // the order changes; LazyColumn requires these keys to be unique.
                items(subs.size, key = { subs[it].guid }) { index ->
                    SubSettingLazyItem(
                        items = subs,
                        index = index,
                        reorderableState = reorderState,
                        viewModel = viewModel,
                        onSubUpdate = viewModel::updateSubscription,
                        onEditSub = ::openEditor,
                        confirmRemove = confirmRemove,
                        onRemoveSub = viewModel::remove,
                        shareTarget = shareTarget,
                        removeTarget = removeTarget,
                    )
                }
                // Trailing spacer so the last row can scroll clear of the navigation bar, since
                // the Scaffold is given zero window insets.
                item { NavigationBarsSpacer() }
            }
        }

        // Share picker: the target is cleared before acting, which closes this dialog whichever
        // option is picked.
        shareTarget.value?.let { (_, url) ->
            SelectListDialog(
                options = SubscriptionShareAction.entries,
                labelOf = { stringResource(it.labelRes) },
                title = stringResource(R.string.acc_share_subscription),
                onSelected = {
                    shareTarget.value = null
                    when (it) {
                        // Hands the URL to the QR dialog below by setting qrBitmap.
                        SubscriptionShareAction.QRCode -> qrBitmap = QRCodeDecoder.createQRCode(url)
                        SubscriptionShareAction.Clipboard -> {
                            // The safe call skips the copy if no clipboard service is returned;
                            // the clip carries no label, only the URL as plain text.
                            getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(null, url))
                            toast(R.string.toast_success)
                        }
                    }
                },
                onDismiss = { shareTarget.value = null }
            )
        }

        // Both the close button and a dismiss request clear the bitmap, and clearing it is what
        // closes the dialog.
        qrBitmap?.let { bitmap ->
            AlertDialog(
                onDismissRequest = { qrBitmap = null },
                confirmButton = { TextButton(onClick = { qrBitmap = null }) { Text(stringResource(R.string.action_close)) } },
                title = { Text(stringResource(R.string.title_qr_code)) },
                text = { Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth()) },
            )
        }

        // Shown once a row sets removeTarget. Confirm removes by the target's guid, and the
        // message adds the target's name on a new line.
        removeTarget.value?.let { target ->
            DeleteConfirmDialog(
                message = stringResource(R.string.confirm_delete_subscription_group) + "\n" + target.name,
                onConfirm = { viewModel.remove(target.guid) },
                onDismiss = { removeTarget.value = null }
            )
        }

        if (showUpdateDialog) {
            // onUpdated reloads the list; closing is left to onDismiss.
            SubscriptionUpdateDialog(onUpdated = viewModel::reload, onDismiss = { showUpdateDialog = false })
        }
    }
}

/** One subscription row: name, URL, enabled switch, usage info and the row's actions. */
@Composable
internal fun SubSettingItemContent(
    subCache: SubscriptionCache,
    viewModel: SubscriptionsViewModel,
    onSubUpdate: (String) -> Unit,
    onEditSub: (String) -> Unit,
    confirmRemove: Boolean,
    onRemoveSub: (String) -> Unit,
    shareTarget: MutableState<Pair<String, String>?>,
    removeTarget: MutableState<SubscriptionDeleteTarget?>,
) {
    // Row body built from the cached subscription. Each click handler comes from a call such as
    // SubUpdateAction that takes the callbacks and shared states passed in.
    val sub = subCache.subscription
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Name and URL are each clipped to one line with an ellipsis, and the weighted
                // column leaves room for the switch.
                Text(sub.remarks, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    sub.url,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Switch(checked = sub.enabled, onCheckedChange = SubEnabledAction(subCache, viewModel))
        }
        // Usage details appear only when the subscription has them. remember(it) recomputes the UI
        // model only when usageInfo changes, not on every recomposition.
        sub.usageInfo?.let { SubscriptionInfo(remember(it) { it.toUiModel() }) }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Actions from left to right: update, share, edit, delete.
            IconButton(onClick = SubUpdateAction(onSubUpdate, subCache), content = refreshIcon)
            IconButton(onClick = ShareTargetAction(subCache, shareTarget), content = shareIcon)
            IconButton(onClick = EditSubAction(onEditSub, subCache), content = editIcon)
            IconButton(onClick = RemoveSubAction(confirmRemove, subCache, onRemoveSub, removeTarget), content = deleteIcon)
        }
    }
}

/**
 * Draws the usage block. Every part except the traffic line is optional and is skipped when its
 * value is null.
 */
@Composable
private fun SubscriptionInfo(info: SubscriptionInfoUiModel) {
    val context = LocalContext.current
    val warnColor = MaterialTheme.colorScheme.error
    val plainColor = MaterialTheme.colorScheme.onSurfaceVariant
    info.title?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    // A total of zero or less shows the unlimited label, so 1,500,000,000 bytes used with a total
    // of 0 shows about 1.5 GB used with that label. The line turns to the error color when
    // trafficLow is set.
    Text(
        stringResource(
            R.string.sub_info_traffic,
            Formatter.formatFileSize(context, info.usedBytes),
            if (info.totalBytes > 0) Formatter.formatFileSize(context, info.totalBytes) else stringResource(R.string.sub_info_unlimited)
        ),
        style = MaterialTheme.typography.bodySmall,
        color = if (info.trafficLow) warnColor else plainColor
    )
    // Progress bar only when a fraction is given; it is passed as a lambda, so the value is read
    // when the bar is drawn.
    info.trafficFraction?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) }
    // expireMillis is turned into a Date and shown in the default locale's date format; the error
    // color marks it as expired.
    info.expireMillis?.let {
        Text(
            stringResource(R.string.sub_info_expire, DateFormat.getDateInstance().format(Date(it))),
            style = MaterialTheme.typography.bodySmall,
            color = if (info.expired) warnColor else plainColor
        )
    }
    // Optional page and support links, opened through Utils.openUri with this context.
    Row {
        info.webPageUrl?.let { url ->
            TextButton(onClick = { Utils.openUri(context, url) }) { Text(stringResource(R.string.sub_info_open_page)) }
        }
        info.supportUrl?.let { url ->
            TextButton(onClick = { Utils.openUri(context, url) }) { Text(stringResource(R.string.sub_info_open_support)) }
        }
    }
}
