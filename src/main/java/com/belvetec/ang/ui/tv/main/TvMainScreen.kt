/*
 * Builds the TV main screen from one MainViewModel state: toolbar buttons, a search field, a
 * status line, a row of group tabs and the selected group's profile list, all inside a modal
 * drawer and the TvMainDialogs wrapper. D-pad focus moves through FocusRequesters kept here: a
 * fixed toolbar order and one requester per group id. Focus into the profile rows is never
 * requested directly; it is handed to TvProfileGroup through focusToRestore, which reports back
 * through onFocusRestored. The drawer records its opener in drawerOrigin so that closing it sends
 * focus back there.
 */
package com.belvetec.ang.ui.tv.main

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.ui.mobile.compose.AppNotificationBridge
import com.belvetec.ang.ui.mobile.compose.colorFabActive
import com.belvetec.ang.ui.mobile.main.MainAction
import com.belvetec.ang.ui.mobile.main.component.MainDestination
import com.belvetec.ang.ui.tv.compose.TvIconButton
import com.belvetec.ang.ui.tv.compose.TvTopBarSearchField
import com.belvetec.ang.ui.tv.compose.dpadBackNavigation
import com.belvetec.ang.ui.tv.compose.dpadClickable
import com.belvetec.ang.ui.tv.compose.dpadFocusOutline
import com.belvetec.ang.ui.tv.compose.dpadOrderedFocusNavigation
import com.belvetec.ang.ui.tv.compose.dpadTopBarFocusNavigation
import com.belvetec.ang.ui.tv.compose.dpadVerticalFocusNavigation
import com.belvetec.ang.ui.tv.compose.requestFocusWhenReady
import com.belvetec.ang.ui.tv.compose.tryRequestFocus
import com.belvetec.ang.vm.MainViewModel
import kotlinx.coroutines.launch

/**
 * The TV main screen: a toolbar (drawer, search, start/stop, settings), the group tabs and the
 * selected group's profiles, with their dialogs. Focus moves toolbar → tabs → profiles with the
 * D-pad; the drawer lists the other screens and gives focus back to where it was opened from.
 */
@Composable
fun TvMainScreen(
    mainViewModel: MainViewModel,
    onAction: (MainAction) -> Unit,
    onNavigate: (MainDestination) -> Unit,
) {
    // Every value below is re-read from this snapshot on each recomposition, so the lambdas built
    // from it see the latest groups and selection.
    val uiState by mainViewModel.uiState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Saved across recreation with its own Saver, so closing a drawer that was open before
    // recreation still returns focus to the element that opened it.
    var drawerOrigin by rememberSaveable(stateSaver = TvMainFocusTarget.DrawerOrigin.Saver) {
        mutableStateOf<TvMainFocusTarget.DrawerOrigin?>(null)
    }
    // A one-shot focus request for TvProfileGroup; it stays set until onFocusRestored clears it,
    // and it is not saved across recreation.
    var focusToRestore by remember { mutableStateOf<TvMainFocusTarget?>(null) }
    // Saved with rememberSaveable, while lastReveals below is only remembered; both live outside
    // key(group.id), so they outlast switching tabs.
    var revealGeneration by rememberSaveable { mutableIntStateOf(0) }
    val lastReveals = remember { mutableMapOf<String, ProfileReveal>() }

    val menuFocus = remember { FocusRequester() }
    val searchFocus = remember { FocusRequester() }
    val clearFocus = remember { FocusRequester() }
    val toggleFocus = remember { FocusRequester() }
    val settingsFocus = remember { FocusRequester() }
    // The left-to-right order passed to every toolbar control; clearFocus belongs to the search
    // field's clear button and sits between search and the start/stop button.
    val topBarOrder = remember { listOf(menuFocus, searchFocus, clearFocus, toggleFocus, settingsFocus) }
    // Keyed by group id and filled lazily while the tabs are composed, so a tab keeps the same
    // requester after recompositions and reorders.
    val tabFocus = remember { mutableMapOf<String, FocusRequester>() }

    val groups = uiState.groups
    // Clamps a stale index: with 3 groups a selected index of 5 becomes 2 and -1 becomes 0; with
    // no groups the range is 0..0, so group is null.
    val groupIndex = uiState.selectedGroupIndex.coerceIn(0, maxOf(groups.lastIndex, 0))
    val group = groups.getOrNull(groupIndex)

    // Into the profiles: the selected one when it is in this group, else the first one.
    val focusProfiles: () -> Boolean = {
        val rows = group?.let { mainViewModel.serverGroupState(it.id).value.rows }.orEmpty()
        val guid = uiState.selectedGuid?.takeIf { selected -> rows.any { it.guid == selected } } ?: rows.firstOrNull()?.guid
        guid?.let { focusToRestore = TvMainFocusTarget.Profile(it) } != null
    }
    // Falls back to the profiles only when there is no group or no requester has been registered
    // for its tab; if the tab's requester exists, its own result is returned even when it is
    // false.
    val focusTab: () -> Boolean = { group?.let { tabFocus[it.id] }?.tryRequestFocus() ?: focusProfiles() }
    // Records the origin before the open animation starts, so closeDrawer knows where to return
    // focus even if it runs while the drawer is still opening.
    val openDrawer: (TvMainFocusTarget.DrawerOrigin) -> Unit = { origin ->
        drawerOrigin = origin
        scope.launch { drawerState.open() }
    }
    // Restores focus in a different way for each origin: a profile through focusToRestore so
    // TvProfileGroup can reveal the row first, a tab through its requester, and the toolbar or an
    // unknown origin on the menu button. The origin is cleared afterwards so a later close does
    // not reuse it.
    val closeDrawer: () -> Unit = {
        scope.launch { drawerState.close() }
        when (val origin = drawerOrigin) {
            is TvMainFocusTarget.Profile -> focusToRestore = origin
            is TvMainFocusTarget.GroupTab -> tabFocus[origin.id]?.tryRequestFocus()
            TvMainFocusTarget.Toolbar, null -> menuFocus.tryRequestFocus()
        }
        drawerOrigin = null
    }

    // On first composition the start/stop button gets focus, once it is ready to take it.
    LaunchedEffect(Unit) {
        requestFocusWhenReady(toggleFocus)
    }

    // Gestures are enabled only while the drawer is open, so a drag can close it but never open
    // it.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        drawerContent = {
            // A fixed width: the drawer's anchors follow its width, and the items come and go.
            ModalDrawerSheet(modifier = Modifier.width(280.dp)) {
                // Only composed while open, so hidden items never take D-pad focus.
                if (drawerState.targetValue == DrawerValue.Open) {
                    // Closes first, so the focus restore is queued before navigation leaves the
                    // screen.
                    TvDrawerContent(onNavigate = { destination ->
                        closeDrawer()
                        onNavigate(destination)
                    }, onClose = closeDrawer)
                }
            }
        },
    ) {
        // The content lambda receives the dialogs handle that TvProfileGroup uses to open share,
        // More and delete dialogs; onEdit stores the row as the focus target before running the
        // edit action, so focus returns to that row afterwards.
        TvMainDialogs(
            shareQRCodeBitmap = uiState.shareQRCodeBitmap,
            selectedGuid = uiState.selectedGuid,
            onAction = onAction,
            onEdit = { action, origin ->
                focusToRestore = origin
                onAction(action)
            },
            onRestoreFocus = { focusToRestore = it },
        ) { dialogs ->
            Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
                Column(modifier = Modifier.fillMaxSize()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 48.dp, top = 16.dp, end = 48.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Opens the drawer with the toolbar as origin, so closing it puts focus
                        // back on this button.
                        TvIconButton(
                            icon = painterResource(R.drawable.ic_menu_24dp),
                            label = stringResource(R.string.acc_open_menu),
                            onClick = { openDrawer(TvMainFocusTarget.Toolbar) },
                            modifier = Modifier.dpadTopBarFocusNavigation(menuFocus, topBarOrder, focusTab),
                            focusRequester = menuFocus,
                        )
                        // Takes all width left over by the three fixed-size buttons.
                        Box(modifier = Modifier.weight(1f)) {
                            // Down from the search field goes to the selected tab, or into the
                            // profiles when no tab requester is available.
                            TvTopBarSearchField(
                                query = uiState.searchQuery,
                                onQueryChange = { onAction(MainAction.Search(it)) },
                                focusRequester = searchFocus,
                                clearFocusRequester = clearFocus,
                                focusOrder = topBarOrder,
                                onMoveDown = focusTab,
                            )
                        }
                        // Icon, label and colours all switch on isRunning; when stopped the
                        // container is transparent and contentColor is passed as null.
                        TvIconButton(
                            icon = painterResource(if (uiState.isRunning) R.drawable.ic_stop_24dp else R.drawable.ic_play_24dp),
                            label = stringResource(if (uiState.isRunning) R.string.acc_stop else R.string.acc_start),
                            onClick = { onAction(MainAction.ToggleService) },
                            modifier = Modifier.dpadTopBarFocusNavigation(toggleFocus, topBarOrder, focusTab),
                            focusRequester = toggleFocus,
                            containerColor = if (uiState.isRunning) colorFabActive else Color.Transparent,
                            contentColor = if (uiState.isRunning) Color.White else null,
                        )
                        // Goes straight to Settings without the drawer, so no drawer origin is
                        // recorded.
                        TvIconButton(
                            icon = painterResource(R.drawable.ic_settings_24dp),
                            label = stringResource(R.string.title_settings),
                            onClick = { onNavigate(MainDestination.Settings) },
                            modifier = Modifier.dpadTopBarFocusNavigation(settingsFocus, topBarOrder, focusTab),
                            focusRequester = settingsFocus,
                        )
                    }
                    Text(
                        text = uiState.statusText,
                        modifier = Modifier.padding(horizontal = 60.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                    )
                    // With no groups the tab row is skipped, and focusTab falls through to
                    // focusProfiles, which returns false.
                    if (groups.isNotEmpty()) {
                        // Built in the current group order, so the ordered left/right navigation
                        // follows the tabs as shown.
                        val tabOrder = groups.map { tab -> tabFocus.getOrPut(tab.id) { FocusRequester() } }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState())
                                .padding(horizontal = 48.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // key(tab.id) keeps each tab's composition tied to its group when
                            // groups are added, removed or moved.
                            groups.forEachIndexed { index, tab ->
                                key(tab.id) {
                                    // Compares with the clamped groupIndex, so exactly one tab is
                                    // highlighted whenever groups exist.
                                    val selected = index == groupIndex
                                    Text(
                                        text = tab.remarks,
                                        modifier = Modifier
                                            .background(
                                                if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                                                RoundedCornerShape(20.dp),
                                            )
                                            .dpadFocusOutline(tabOrder[index], shape = 20.dp)
                                            .dpadOrderedFocusNavigation(tabOrder[index], tabOrder) {
                                                // Opens the drawer with this tab as origin, so
                                                // closing it returns focus to this tab instead of
                                                // the toolbar.
                                                openDrawer(TvMainFocusTarget.GroupTab(tab.id))
                                            }
                                            .dpadVerticalFocusNavigation(onUp = { toggleFocus.tryRequestFocus() }, onDown = focusProfiles)
                                            .dpadClickable {
                                                // Incremented before the selection changes; a
                                                // ProfileReveal records the generation, so a reveal
                                                // recorded earlier no longer matches this one.
                                                revealGeneration++
                                                onAction(MainAction.SelectGroup(index))
                                            }
                                            .padding(horizontal = 16.dp, vertical = 8.dp),
                                        color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
                                        style = MaterialTheme.typography.titleSmall,
                                    )
                                }
                            }
                        }
                    }
                    if (group != null) {
                        // A new group gives TvProfileGroup a fresh composition, including a fresh
                        // scroll state from rememberTvProfileScrollState.
                        key(group.id) {
                            // onFocusRestored clears focusToRestore only if it still holds the
                            // finished target, so a newer request set meanwhile is kept; if the
                            // row could not take focus, focus falls back to the selected tab.
                            TvProfileGroup(
                                group = group,
                                mainViewModel = mainViewModel,
                                uiState = uiState,
                                scroll = rememberTvProfileScrollState(),
                                dialogs = dialogs,
                                onAction = onAction,
                                focusToRestore = focusToRestore,
                                onFocusRestored = { target, restored ->
                                    if (focusToRestore == target) focusToRestore = null
                                    if (!restored) focusTab()
                                },
                                revealActiveProfile = true,
                                revealGeneration = revealGeneration,
                                lastReveals = lastReveals,
                                onOpenDrawer = openDrawer,
                                onBackToToolbar = { toggleFocus.tryRequestFocus() },
                                onUpFromFirstRow = focusTab,
                            )
                        }
                    }
                }
                // It is the last child of the Box, so it is placed over the whole column.
                AppNotificationBridge()
            }
        }
    }
}

/** The drawer's entries; Back or Right closes it, and focus cannot leave it otherwise. */
@Composable
private fun TvDrawerContent(
    onNavigate: (MainDestination) -> Unit,
    onClose: () -> Unit,
) {
    // Entries are shown in declaration order, and focus[index] belongs to the entry at the same
    // index.
    val destinations = MainDestination.entries
    val focus = remember { destinations.map { FocusRequester() } }
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // The drawer content is composed only while it is opening or open, so this runs on each
    // opening and always starts on the first entry.
    LaunchedEffect(Unit) {
        requestFocusWhenReady(focus.first())
    }
    // Back closes the drawer; the key handler below consumes both horizontal directions, so focus
    // cannot move sideways out of the drawer.
    Column(
        modifier = Modifier
            .padding(vertical = 24.dp)
            .dpadBackNavigation(enabled = true, action = onClose)
            .onKeyEvent { event ->
                // Towards the content (right, or left in right-to-left layouts) closes the drawer.
                val toContent = if (rtl) Key.DirectionLeft else Key.DirectionRight
                val horizontal = event.key == Key.DirectionLeft || event.key == Key.DirectionRight
                // Only a KeyDown towards the content closes the drawer. In a right-to-left layout
                // Left closes it and Right is consumed with no effect.
                if (horizontal && event.type == KeyEventType.KeyDown && event.key == toContent) onClose()
                // Returns true for every Left or Right event, KeyUp included, so the handler
                // consumes them all.
                horizontal
            },
    ) {
        Text(
            text = stringResource(R.string.app_name),
            modifier = Modifier.padding(horizontal = 28.dp, vertical = 16.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        // Up and Down always report the key as handled; at an end, getOrNull returns null and
        // focus stays put. For example, Up on entry 0 looks up index -1, finds nothing and still
        // consumes the key.
        destinations.forEachIndexed { index, destination ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .dpadFocusOutline(focus[index], shape = 28.dp)
                    .dpadVerticalFocusNavigation(
                        onUp = { focus.getOrNull(index - 1)?.tryRequestFocus(); true },
                        onDown = { focus.getOrNull(index + 1)?.tryRequestFocus(); true },
                    )
                    .dpadClickable { onNavigate(destination) }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no description because the title text beside it names the entry.
                Icon(painterResource(destination.iconRes), contentDescription = null)
                Text(stringResource(destination.titleRes))
            }
        }
    }
}
