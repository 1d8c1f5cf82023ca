package com.belvetec.ang.ui.mobile.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.AngApplication
import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.license.LicenseManager
import com.belvetec.ang.ui.main.GroupTabBar
import com.belvetec.ang.ui.mobile.compose.AppNotificationBridge
import com.belvetec.ang.ui.mobile.compose.DeleteConfirmDialog
import com.belvetec.ang.ui.mobile.compose.ItemDivider
import com.belvetec.ang.ui.mobile.compose.LocalDarkTheme
import com.belvetec.ang.ui.mobile.compose.verticalScrollbar
import com.belvetec.ang.ui.mobile.main.component.GridItemContentLambda
import com.belvetec.ang.ui.mobile.main.component.GridItemContentTypeLambda
import com.belvetec.ang.ui.mobile.main.component.GridItemKeyLambda
import com.belvetec.ang.ui.mobile.main.component.GridItemSpanLambda
import com.belvetec.ang.ui.mobile.main.component.ListItemContentTypeLambda
import com.belvetec.ang.ui.mobile.main.component.ListItemKeyLambda
import com.belvetec.ang.ui.mobile.main.component.MainBottomBar
import com.belvetec.ang.ui.mobile.main.component.MainDestination
import com.belvetec.ang.ui.mobile.main.component.ServerItemRow
import com.belvetec.ang.ui.mobile.main.component.ServerListReorderableRow
import com.belvetec.ang.ui.mobile.main.component.ServerRowActions
import com.belvetec.ang.ui.mobile.main.component.ServerRowUiModel
import com.belvetec.ang.ui.mobile.main.component.dispatch
import com.belvetec.ang.util.Utils
import com.belvetec.ang.vm.MainViewModel
import kotlinx.coroutines.launch
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyGridState
import sh.calvin.reorderable.rememberReorderableLazyListState

/**
 * The phone main screen: drawer, top bar (search, locate, import), licence banner, group tabs,
 * the selected group's profiles and the bottom bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MainScreen(
    mainViewModel: MainViewModel,
    onAction: (MainAction) -> Unit,
    onNavigate: (MainDestination) -> Unit,
    onScan: () -> Unit,
    onImportClipboard: () -> Unit,
) {
    val uiState by mainViewModel.uiState.collectAsStateWithLifecycle()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    var searching by remember { mutableStateOf(false) }
    var importMenu by remember { mutableStateOf(false) }
    var deleteTarget by remember { mutableStateOf<Pair<String, String>?>(null) }

    val rowActions = remember(onAction) {
        ServerRowActions(
            onSelect = { onAction(MainAction.SelectServer(it)) },
            onMenuAction = { action, row ->
                dispatch(action, row.guid, row.profile, onAction) { guid, name ->
                    if (MmkvManager.decodeSettingsBool(MainViewModel.PREF_CONFIRM_REMOVE, false)) {
                        deleteTarget = guid to name
                    } else {
                        onAction(MainAction.RemoveServer(guid))
                    }
                }
            },
        )
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                Text(stringResource(R.string.app_name), modifier = Modifier.padding(16.dp))
                MainDestination.entries.forEach { destination ->
                    NavigationDrawerItem(
                        icon = { Icon(painterResource(destination.iconRes), null) },
                        label = { Text(stringResource(destination.titleRes)) },
                        selected = false,
                        onClick = {
                            scope.launch { drawerState.close() }
                            onNavigate(destination)
                        },
                    )
                }
            }
        },
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        if (searching) {
                            TextField(
                                value = uiState.searchQuery,
                                onValueChange = { onAction(MainAction.Search(it)) },
                                placeholder = { Text(stringResource(R.string.msg_enter_keywords)) },
                                singleLine = true,
                            )
                        } else {
                            Text(stringResource(R.string.app_name))
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { drawerState.open() } }) {
                            Icon(painterResource(R.drawable.ic_menu_24dp), stringResource(R.string.navigation_drawer_open))
                        }
                    },
                    actions = {
                        IconButton(onClick = {
                            if (searching) onAction(MainAction.Search(""))
                            searching = !searching
                        }) {
                            Icon(painterResource(R.drawable.ic_search_24dp), stringResource(R.string.menu_item_search))
                        }
                        IconButton(onClick = { onAction(MainAction.LocateSelected) }) {
                            Icon(Icons.Filled.LocationOn, stringResource(R.string.title_locate_selected_config))
                        }
                        Box {
                            IconButton(onClick = { importMenu = true }) {
                                Icon(painterResource(R.drawable.ic_add_24dp), stringResource(R.string.menu_item_add_config))
                            }
                            DropdownMenu(expanded = importMenu, onDismissRequest = { importMenu = false }) {
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.menu_item_import_config_qrcode)) },
                                    onClick = { importMenu = false; onScan() },
                                )
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.menu_item_import_config_clipboard)) },
                                    onClick = { importMenu = false; onImportClipboard() },
                                )
                            }
                        }
                    },
                )
            },
            bottomBar = {
                MainBottomBar(
                    displayText = uiState.statusText,
                    isRunning = uiState.isRunning,
                    isDarkTheme = LocalDarkTheme.current,
                    onAction = onAction,
                )
            },
        ) { padding ->
            Box(modifier = Modifier.padding(padding).fillMaxSize()) {
                Column(modifier = Modifier.fillMaxSize()) {
                    LicenseBanner(uiState.isRunning)
                    if (uiState.groups.isNotEmpty()) {
                        GroupTabBar(
                            groups = uiState.groups,
                            selectedTabIndex = uiState.selectedGroupIndex,
                            mainViewModel = mainViewModel,
                            onTabClick = { onAction(MainAction.SelectGroup(it)) },
                        )
                        val group = uiState.groups[uiState.selectedGroupIndex.coerceIn(0, uiState.groups.lastIndex)]
                        key(group.id, uiState.doubleColumnDisplay) {
                            ServerGroupContent(group, mainViewModel, uiState, onAction, rowActions)
                        }
                    }
                }
                AppNotificationBridge()
            }
        }
    }

    deleteTarget?.let { (guid, name) ->
        DeleteConfirmDialog(
            message = stringResource(R.string.confirm_delete_profile) + "\n" + name,
            onConfirm = {
                deleteTarget = null
                onAction(MainAction.RemoveServer(guid))
            },
            onDismiss = { deleteTarget = null },
        )
    }

    uiState.shareQRCodeBitmap?.let { bitmap ->
        AlertDialog(
            onDismissRequest = { onAction(MainAction.DismissQRCodeDialog) },
            confirmButton = {
                TextButton(onClick = { onAction(MainAction.DismissQRCodeDialog) }) {
                    Text(stringResource(R.string.action_close))
                }
            },
            title = { Text(stringResource(R.string.title_qr_code)) },
            text = {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = stringResource(R.string.acc_qr_code),
                    modifier = Modifier.size(240.dp),
                )
            },
        )
    }
}

/**
 * The licence state; a tap opens the payment page while access is not granted. It is read again on
 * each resume, service change and finished licence registration or check.
 */
@Composable
private fun LicenseBanner(isRunning: Boolean) {
    val context = LocalContext.current
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsStateWithLifecycle()
    val licenseUpdates by AngApplication.licenseUpdates.collectAsStateWithLifecycle()
    val (text, color) = remember(lifecycleState, isRunning, licenseUpdates) { LicenseManager.bannerText to LicenseManager.bannerColor }
    Text(
        text = text,
        color = Color.Black,
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(color))
            .clickable {
                if (LicenseManager.shouldShowPaymentRedirect()) Utils.openUri(context, LicenseManager.paymentChannelUrl)
            }
            .padding(horizontal = 16.dp, vertical = 6.dp),
    )
}

/**
 * One group's profiles: a list, or with pref_double_column_display a two-column grid; both can be
 * reordered by drag while no search is active.
 */
@Composable
private fun ServerGroupContent(
    group: GroupMapItem,
    mainViewModel: MainViewModel,
    uiState: MainUiState,
    onAction: (MainAction) -> Unit,
    actions: ServerRowActions,
) {
    val groupState by remember(group.id) { mainViewModel.serverGroupState(group.id) }.collectAsStateWithLifecycle()
    val rows = groupState.rows
    val canReorder = groupState.canReorder(group.id, uiState.searchQuery)
    val move: (Any, Any) -> Unit = { from, to ->
        if (from is String && to is String) onAction(MainAction.MoveServer(group.id, from, to))
    }
    val key: (Int, ServerRowUiModel) -> Any = { _, row -> row.guid }

    val target = uiState.locateTarget?.takeIf { it.groupId == group.id }
    val scrollTo: suspend (Int) -> Unit
    if (uiState.doubleColumnDisplay) {
        val gridState = rememberLazyGridState()
        scrollTo = { gridState.scrollToItem(it) }
        val reorderState = rememberReorderableLazyGridState(gridState) { from, to -> move(from.key, to.key) }
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            state = gridState,
            modifier = Modifier.fillMaxSize().verticalScrollbar(gridState),
        ) {
            items(
                count = rows.size,
                key = GridItemKeyLambda(key, rows),
                span = GridItemSpanLambda({ _, _, _ -> GridItemSpan(1) }, rows),
                contentType = GridItemContentTypeLambda(rows),
            ) { index ->
                GridItemContentLambda(rows, canReorder, reorderState, uiState.selectedGuid, actions)(this, index)
            }
        }
    } else {
        val listState = rememberLazyListState()
        scrollTo = { listState.scrollToItem(it) }
        val reorderState = rememberReorderableLazyListState(listState) { from, to -> move(from.key, to.key) }
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize().verticalScrollbar(listState)) {
            items(
                count = rows.size,
                key = ListItemKeyLambda(key, rows),
                contentType = ListItemContentTypeLambda(rows),
            ) { index ->
                val row = rows[index]
                if (canReorder) {
                    ReorderableItem(reorderState, row.guid) { isDragging ->
                        ServerListReorderableRow(row, uiState.selectedGuid, actions)(this, isDragging)
                    }
                } else {
                    Column {
                        ServerItemRow(row = row, selected = row.guid == uiState.selectedGuid, actions = actions)
                        ItemDivider()
                    }
                }
            }
        }
    }

    // Scrolls to a pending locate target once its row is present, then consumes it.
    LaunchedEffect(target, rows) {
        if (target == null) return@LaunchedEffect
        val index = rows.indexOfFirst { it.guid == target.serverGuid }
        if (index < 0) return@LaunchedEffect
        scrollTo(index)
        onAction(MainAction.LocateHandled(target))
    }
}
