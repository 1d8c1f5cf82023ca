/*
 * Renders one profile group on TV: it collects the group's rows from the view model, builds focus
 * requesters for each row and its buttons, and draws the rows as a list or a two-column grid
 * through TvProfileCollection. When a focus target is pending, an effect waits for window focus,
 * one frame and the first profile page, then resolves the target, scrolls if needed and reports
 * the outcome through onFocusRestored. Otherwise, when asked, RevealSelectedProfile scrolls the
 * selected profile into view once per generation, and both paths record what they showed in the
 * shared lastReveals map. D-pad reordering is set up only when the group state allows it, and each
 * move is sent as a MoveServer action naming the row currently at the target position.
 */
package com.belvetec.ang.ui.tv.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.ui.mobile.compose.AppDivider
import com.belvetec.ang.ui.mobile.main.MainAction
import com.belvetec.ang.ui.mobile.main.MainUiState
import com.belvetec.ang.ui.mobile.main.component.ServerRowUiModel
import com.belvetec.ang.ui.tv.compose.DpadReorderDirection
import com.belvetec.ang.ui.tv.compose.DpadReorderItem
import com.belvetec.ang.ui.tv.compose.TvIconButton
import com.belvetec.ang.ui.tv.compose.TvReorderableItem
import com.belvetec.ang.ui.tv.compose.dpadBackNavigation
import com.belvetec.ang.ui.tv.compose.dpadClickable
import com.belvetec.ang.ui.tv.compose.dpadFocusOutline
import com.belvetec.ang.ui.tv.compose.dpadLongPressToMove
import com.belvetec.ang.ui.tv.compose.dpadOrderedFocusNavigation
import com.belvetec.ang.ui.tv.compose.dpadRowActionNavigation
import com.belvetec.ang.ui.tv.compose.dpadShortClickable
import com.belvetec.ang.ui.tv.compose.dpadVerticalFocusNavigation
import com.belvetec.ang.ui.tv.compose.keepDpadReorderItemVisible
import com.belvetec.ang.ui.tv.compose.rememberDpadFocusTargets
import com.belvetec.ang.ui.tv.compose.rememberLazyDpadFocus
import com.belvetec.ang.ui.tv.compose.rememberSyncedDpadReorderState
import com.belvetec.ang.ui.tv.compose.requestFocusWhenReady
import com.belvetec.ang.ui.tv.compose.singleColumnDpadReorderTarget
import com.belvetec.ang.ui.tv.compose.tryRequestFocus
import com.belvetec.ang.ui.tv.compose.twoColumnDpadReorderTarget
import com.belvetec.ang.vm.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Picks the guid that takes focus once guid is removed: the next entry, else the previous one. It
 * is null when guid is absent or is the only entry. Example: keys [a, b, c] and guid c give index
 * 2, getOrNull(3) is null, so b is returned.
 */
internal fun focusAfterProfileRemoval(keys: List<String>, guid: String): String? {
    val index = keys.indexOf(guid)
    if (index < 0) return null
    return keys.getOrNull(index + 1) ?: keys.getOrNull(index - 1)
}

@Composable
internal fun TvProfileGroup(
    group: GroupMapItem,
    mainViewModel: MainViewModel,
    uiState: MainUiState,
    scroll: TvProfileScrollState,
    dialogs: TvMainDialogActions,
    onAction: (MainAction) -> Unit,
    focusToRestore: TvMainFocusTarget?,
    onFocusRestored: (TvMainFocusTarget, Boolean) -> Unit,
    revealActiveProfile: Boolean,
    revealGeneration: Int,
    lastReveals: MutableMap<String, ProfileReveal>,
    onOpenDrawer: (TvMainFocusTarget.Profile) -> Unit,
    onBackToToolbar: () -> Unit,
    onUpFromFirstRow: (() -> Boolean)?,
) {
    // Keyed by view model and group id, so the flow is fetched once per group rather than on every
    // recomposition.
    val groupStateFlow = remember(mainViewModel, group.id) { mainViewModel.serverGroupState(group.id) }
    val groupState by groupStateFlow.collectAsStateWithLifecycle()
    val rows = groupState.rows
    val doubleColumnDisplay = uiState.doubleColumnDisplay
    val profileActions = if (doubleColumnDisplay) gridProfileActions else singleColumnProfileActions
    val guids = remember(rows) { rows.map { it.guid } }
    val focusTargets =
        key(doubleColumnDisplay) {
            rememberDpadFocusTargets(guids) { ProfileRowFocus(profileActions) }
        }
    // getValue throws for a guid with no target, so this relies on rememberDpadFocusTargets
    // creating one entry for every guid.
    val focusOrders = guids.map { focusTargets.getValue(it).order }
    // Scrolls whichever lazy state matches the current layout, and is handed to
    // rememberLazyDpadFocus together with the focus orders.
    val scrollToProfile: suspend (Int) -> Unit = { index ->
        if (doubleColumnDisplay) {
            scroll.grid.scrollToItem(index)
        } else {
            scroll.list.scrollToItem(index)
        }
    }
    val lazyFocus = rememberLazyDpadFocus(focusOrders, scrollToProfile)
    // Lets the long-running effects below read the latest guids without restarting.
    val currentGuids by rememberUpdatedState(guids)

    when {
        focusToRestore is TvMainFocusTarget.Profile ||
            focusToRestore is TvMainFocusTarget.AfterRemoval -> {
            val windowInfo = LocalWindowInfo.current
            val restore by rememberUpdatedState(onFocusRestored)

            // Restarts whenever the target, the guid list or the layout changes, which cancels any
            // wait still in progress.
            LaunchedEffect(focusToRestore, guids, doubleColumnDisplay) {
                // Wait for window focus, one frame and the first profile page before restoring focus.
                snapshotFlow { windowInfo.isWindowFocused }.first { it }
                withFrameNanos { }
                mainViewModel.awaitInitialProfilePage()

                // Move to the neighbor only once the removed profile has left the list;
                // otherwise keep the original profile as the target.
                val resolved =
                    when (focusToRestore) {
                        is TvMainFocusTarget.Profile ->
                            focusToRestore
                        is TvMainFocusTarget.AfterRemoval -> {
                            // Waits at most 2000 ms for the removed profile to leave the list. On
                            // timeout this yields null, so removed is true only when the guid
                            // really disappeared.
                            val removed =
                                withTimeoutOrNull(2_000) {
                                    snapshotFlow { focusToRestore.origin.guid !in currentGuids }.first { it }
                                }
                            if (removed == true) {
                                // With no neighbor, resolved becomes null; no requester is then
                                // found and the restore is reported as failed.
                                focusToRestore.neighbor?.let { TvMainFocusTarget.Profile(it) }
                            } else {
                                focusToRestore.origin
                            }
                        }
                        else ->
                            return@LaunchedEffect
                    }
                // index is -1 when nothing was resolved or the guid is not in this composition's
                // snapshot of guids.
                val index = resolved?.let { guids.indexOf(it.guid) } ?: -1
                // The guid is missing from this snapshot but present in the flow's latest rows, so
                // the snapshot is stale. The effect exits without reporting and runs again once
                // guids catches up.
                if (index < 0 && resolved != null && groupStateFlow.value.rows.any { it.guid == resolved.guid }) {
                    return@LaunchedEffect
                }
                val focus = resolved?.let { focusTargets[it.guid] }
                val action = resolved?.action?.let { profileReturnAction(it, doubleColumnDisplay) }
                // Prefers the button that matches the return action for this layout, and otherwise
                // falls back to the row itself.
                val requester = action?.let { focus?.buttons?.get(it) } ?: focus?.row
                // Tries immediate focus first. If that fails, for example because the row is not
                // composed, it scrolls to the index and then waits for the requester to become
                // ready.
                val restored =
                    requester != null &&
                        (
                            requester.tryRequestFocus() ||
                                run {
                                    scroll.reveal(index, doubleColumnDisplay)
                                    requestFocusWhenReady(requester)
                                }
                            )
                // Records the current selection as already revealed for this generation and
                // layout, so RevealSelectedProfile does not scroll away from the restored row.
                if (restored) {
                    uiState.selectedGuid?.let {
                        lastReveals[group.id] =
                            ProfileReveal(revealGeneration, it, doubleColumnDisplay)
                    }
                }
                // Called on failure as well, passing the success flag, so the caller always learns
                // the outcome.
                restore(focusToRestore, restored)
            }
        }
        // Reached only when no profile focus is pending, because the first branch takes
        // precedence.
        revealActiveProfile -> {
            RevealSelectedProfile(
                group.id,
                scroll,
                revealGeneration,
                uiState.selectedGuid,
                rows,
                doubleColumnDisplay,
                lastReveals,
            )
        }
    }

    // Reordering is only offered when the group state allows it for the current search.
    val reorderState = groupState.takeIf {
        it.canReorder(group.id, uiState.searchQuery)
    }?.let {
        // The reorder key is the row guid. A negative index skips the scroll, but the row still
        // gets focus.
        val restoreAfterReorder: suspend (Any?, Int) -> Unit = { key, index ->
            val guid = key as? String
            if (guid != null) {
                if (index >= 0) {
                    if (doubleColumnDisplay) {
                        keepDpadReorderItemVisible(scroll.grid, guid, index)
                    } else {
                        keepDpadReorderItemVisible(scroll.list, guid, index)
                    }
                }
                focusTargets[guid]?.row?.requestFocus()
            }
        }
        rememberSyncedDpadReorderState(guids, restoreAfterReorder)
    }

    // Two-column reorder targets depend on the layout direction.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Remembered per direction and layout. It maps a row index and a D-pad direction to the
    // destination index for a move.
    val targetIndexFor =
        remember(rtl, doubleColumnDisplay) {
            if (doubleColumnDisplay) {
                { index: Int, direction: DpadReorderDirection ->
                    twoColumnDpadReorderTarget(index, direction, rtl)
                }
            } else {
                ::singleColumnDpadReorderTarget
            }
        }
    val contentPadding =
        PaddingValues(start = 48.dp, top = 16.dp, end = 48.dp, bottom = 80.dp)
    // Draws the moving row above its neighbors while it passes over them.
    val itemModifier: (String) -> Modifier = { guid ->
        if (reorderState?.isMoving(guid) == true) {
            Modifier.zIndex(1f)
        } else {
            Modifier
        }
    }
    TvProfileCollection(
        group,
        groupState,
        uiState,
        scroll,
        contentPadding,
        onAction,
        itemModifier,
    ) { index, row, reorderScope, dragging ->
        val gridStep = if (doubleColumnDisplay) 2 else 1
        // In the grid, even indexes are the left column. Index 3, for example, is in the right
        // column, and gridStep 2 makes the row above it index 1.
        val leftColumn = !doubleColumnDisplay || index % 2 == 0
        // Moves the row to the position of the row currently at the target index.
        val moveRow: (Int, Int) -> Unit = { _, target ->
            groupStateFlow.value.rows.getOrNull(target)?.let { targetRow ->
                onAction(MainAction.MoveServer(group.id, row.guid, targetRow.guid))
            }
        }
        val reorderItem = reorderState?.let {
            DpadReorderItem(it, row.guid, index, rows.size, targetIndexFor, moveRow)
        }
        val rowContent: @Composable () -> Unit = {
            val selected = row.guid == uiState.selectedGuid
            val targets = focusTargets.getValue(row.guid)
            val above = targetAt(guids, focusTargets, index - gridStep)
            val below = targetAt(guids, focusTargets, index + gridStep)
            val nextColumn =
                if (doubleColumnDisplay && leftColumn) targetAt(guids, focusTargets, index + 1)?.row else null
            val focusPrevious: () -> Unit = {
                val leftNeighborMore = if (!leftColumn) {
                    // In the right column, the Previous action moves to the left neighbor's More
                    // button. The left column, or a neighbor without that button, opens the drawer
                    // with this row as the return target.
                    targetAt(guids, focusTargets, index - 1)?.buttons?.get(ProfileRowAction.More)
                } else {
                    null
                }
                if (leftNeighborMore != null) {
                    lazyFocus(leftNeighborMore)
                } else {
                    onOpenDrawer(TvMainFocusTarget.Profile(row.guid))
                }
            }
            val upFromFirstRow: () -> Boolean = { onUpFromFirstRow?.invoke() ?: false }
            val ignoreLongPress = group.id.isEmpty()
            val selectRow = { onAction(MainAction.SelectServer(row.guid)) }
            val handleRowAction: (ProfileRowAction) -> Unit = { action ->
                // Only actions that may remove the row need a replacement focus target.
                val removalFallback =
                    if (action == ProfileRowAction.Delete || action == ProfileRowAction.More) {
                        // Only Delete and More compute a fallback, and they read currentGuids at
                        // click time so the neighbor reflects the latest list.
                        focusAfterProfileRemoval(currentGuids, row.guid)
                    } else {
                        null
                    }
                dialogs.profileAction(action, row, removalFallback)
            }
            TvProfileRow(
                row = row,
                selected = selected,
                current = targets,
                above = above,
                below = below,
                nextColumn = nextColumn,
                requestFocus = lazyFocus,
                onPrevious = focusPrevious,
                onUpFromFirstRow = upFromFirstRow,
                onBackToToolbar = onBackToToolbar,
                reorderItem = reorderItem,
                ignoreLongPress = ignoreLongPress,
                onSelect = selectRow,
                onAction = handleRowAction,
            )
        }
        // Without a reorder scope, the row is drawn plainly with no reorderable wrapper.
        if (reorderScope == null) {
            rowContent()
        } else {
            TvReorderableItem(
                reorderScope,
                dragging,
                reorderState?.isMoving(row.guid) == true,
                rowContent,
            )
        }
    }
}

/**
 * Returns null for an index outside the list, such as -1 or -2 above the first rows. Callers treat
 * that null as the edge of the group.
 */
private fun targetAt(
    guids: List<String>,
    targets: Map<String, ProfileRowFocus>,
    index: Int,
): ProfileRowFocus? = guids.getOrNull(index)?.let(targets::get)

@Composable
private fun RevealSelectedProfile(
    groupId: String,
    scroll: TvProfileScrollState,
    revealGeneration: Int,
    selectedGuid: String?,
    rows: List<ServerRowUiModel>,
    doubleColumn: Boolean,
    lastReveals: MutableMap<String, ProfileReveal>,
) {
    val currentRows by rememberUpdatedState(rows)
    // Keyed so that a new generation, selection, layout or scroll state triggers a fresh reveal
    // attempt.
    LaunchedEffect(scroll, revealGeneration, selectedGuid, doubleColumn) {
        if (selectedGuid == null) return@LaunchedEffect
        val reveal = ProfileReveal(revealGeneration, selectedGuid, doubleColumn)
        // The same reveal for this group was already done, either here or by a focus restore, so
        // scrolling again is skipped.
        if (lastReveals[groupId] == reveal) return@LaunchedEffect
        // Suspends until the selected guid appears in the latest rows. If it never does, the
        // effect waits until it is cancelled.
        val index =
            snapshotFlow {
                currentRows.indexOfFirst { it.guid == selectedGuid }
            }.first { it >= 0 }
        scroll.reveal(index, doubleColumn)
        // Written only after the scroll, so a cancelled attempt is retried when the effect runs
        // again.
        lastReveals[groupId] = reveal
    }
}

@Composable
private fun TvProfileRow(
    row: ServerRowUiModel,
    selected: Boolean,
    current: ProfileRowFocus,
    above: ProfileRowFocus?,
    below: ProfileRowFocus?,
    nextColumn: FocusRequester?,
    requestFocus: (FocusRequester) -> Boolean,
    onPrevious: () -> Unit,
    onUpFromFirstRow: () -> Boolean,
    onBackToToolbar: () -> Unit,
    reorderItem: DpadReorderItem?,
    ignoreLongPress: Boolean,
    onSelect: () -> Unit,
    onAction: (ProfileRowAction) -> Unit,
) {
    val moving =
        reorderItem?.state?.isMoving(row.guid) == true
    // While the row is moving, the focus outline and back navigation are turned off, so the back
    // key does not leave mid-move.
    val rowModifier =
        Modifier
            .dpadFocusOutline(current.row, enabled = !moving)
            .dpadBackNavigation(
                enabled = !moving,
                action = onBackToToolbar,
            )
    val rowNavigation =
        Modifier.dpadOrderedFocusNavigation(
            requester = current.row,
            order = current.order,
            onPrevious = onPrevious,
        )
            .dpadVerticalFocusNavigation(
                onUp = { above?.row?.let(requestFocus) ?: onUpFromFirstRow() },
                onDown = { below?.row?.let(requestFocus) ?: true },
            )
    // A reorder item takes precedence and adds long-press-to-move. Without it, ignoreLongPress
    // chooses between the short-click and the regular click modifier.
    val rowAction =
        when {
            reorderItem != null ->
                Modifier.dpadLongPressToMove(
                    item = reorderItem,
                    action = onSelect,
                )
            ignoreLongPress -> Modifier.dpadShortClickable(onSelect)
            else -> Modifier.dpadClickable(onSelect)
        }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The navigation and click modifiers go to the interaction slot, while the outline and
        // back handling go to the decoration slot.
        TvProfileRowLayout(
            model = row,
            selected = selected,
            interaction = rowNavigation.then(rowAction),
            decoration = rowModifier,
            showSelectionMarker = selected && !moving,
            actions = {
                current.buttons.forEach { (action, requester) ->
                    val actionNavigation =
                        Modifier.dpadRowActionNavigation(
                            current = requester,
                            order = current.order,
                            upRequester = above?.buttons?.get(action),
                            downRequester = below?.buttons?.get(action),
                            requestFocus = requestFocus,
                            nextColumn =
                                if (nextColumn != null && action == ProfileRowAction.More) {
                                    { requestFocus(nextColumn) }
                                } else {
                                    // Only the More button gets a link into the next column's row,
                                    // and only when this row sits in the grid's left column.
                                    null
                                },
                        )
                    // Up and down on a button move to the same action's button in the neighboring
                    // row, so vertical moves keep focus in the same button column.
                    TvIconButton(
                        icon = painterResource(action.icon),
                        label = stringResource(action.label),
                        onClick = { onAction(action) },
                        modifier = actionNavigation,
                        focusRequester = requester,
                        contentDescription = stringResource(action.description),
                    )
                }
            },
            details = {
                Spacer(
                    modifier = Modifier.height(4.dp),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The address, type and test delay are laid out in one row, separated by 16 dp
                    // spacers.
                    TvProfileAddress(row)
                    Spacer(modifier = Modifier.width(16.dp))
                    TvProfileType(row.typeDescription)
                    Spacer(modifier = Modifier.width(16.dp))
                    TvProfileTestResult(row.testDelayMillis)
                }
            },
        )
        // Each row is followed by a divider with small horizontal and vertical insets.
        AppDivider(
            modifier =
                Modifier.padding(
                    horizontal = 12.dp,
                    vertical = 2.dp,
                ),
        )
    }
}
