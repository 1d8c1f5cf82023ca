/*
 * Shows one group's server profiles on TV as a single-column list or a two-column grid, chosen by
 * the double-column flag in the UI state. A shared scroll holder keeps both a list state and a
 * grid state, so the collection and the locate effect can work through whichever layout is
 * showing. When reordering is allowed, drag moves become MoveServer actions keyed by row guid. A
 * pending locate target for the group is scrolled into view first and reported handled afterwards.
 * The row layout, address, type, badge and test-result composables draw the parts of each row.
 */
package com.belvetec.ang.ui.tv.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.LocateTarget
import com.belvetec.ang.ui.mobile.compose.colorConfigType
import com.belvetec.ang.ui.mobile.compose.colorFabActive
import com.belvetec.ang.ui.mobile.compose.colorPing
import com.belvetec.ang.ui.mobile.compose.colorPingRed
import com.belvetec.ang.ui.mobile.compose.verticalScrollbar
import com.belvetec.ang.ui.mobile.main.MainAction
import com.belvetec.ang.ui.mobile.main.MainUiState
import com.belvetec.ang.ui.mobile.main.component.ServerGroupUiState
import com.belvetec.ang.ui.mobile.main.component.ServerRowUiModel

import java.util.Locale

import kotlin.math.max

import sh.calvin.reorderable.ReorderableCollectionItemScope
import sh.calvin.reorderable.rememberReorderableLazyGridState
import sh.calvin.reorderable.rememberReorderableLazyListState

/**
 * Action buttons for rows in single-column mode. In grid mode the rows get only the More entry
 * below.
 */
internal val singleColumnProfileActions = listOf(ProfileRowAction.Share, ProfileRowAction.Edit, ProfileRowAction.Delete)

internal val gridProfileActions = listOf(ProfileRowAction.More)

@Composable
internal fun rememberTvProfileScrollState(): TvProfileScrollState {
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState()
    return remember(listState, gridState) { TvProfileScrollState(listState, gridState) }
}

@Composable
internal fun TvProfileGroupLayout(
    group: GroupMapItem,
    contentPadding: PaddingValues,
    onAction: (MainAction) -> Unit,
    headerModifier: Modifier,
    actionButton: @Composable (Int, String, Boolean, () -> Unit) -> Unit,
    content: @Composable (PaddingValues) -> Unit
) {
    // Fills the available space and passes the padding to the content unchanged. The other
    // parameters are not read here.
    Box(modifier = Modifier.fillMaxSize()) {
        content(contentPadding)
    }
}

@Composable
internal fun TvProfileCollection(
    group: GroupMapItem,
    groupState: ServerGroupUiState,
    uiState: MainUiState,
    scroll: TvProfileScrollState,
    contentPadding: PaddingValues,
    onAction: (MainAction) -> Unit,
    itemModifier: (String) -> Modifier,
    item: @Composable (Int, ServerRowUiModel, ReorderableCollectionItemScope?, Boolean) -> Unit
) {
    val rows = groupState.rows
    // Drag reordering depends on the group id and the current search query. When it is off, a null
    // reorder scope reaches every row.
    val reorderEnabled = groupState.canReorder(group.id, uiState.searchQuery)
    val doubleColumn = uiState.doubleColumnDisplay
    // Only a locate target in this group is kept. A target in any other group becomes null, and
    // the effect below then does nothing.
    val target = uiState.locateTarget?.takeIf { it.groupId == group.id }
    // Keyed on doubleColumn so the effect, which restarts on the same flag, always reveals through the
    // matching list or grid.
    val reveal = remember<suspend (Int) -> Unit>(scroll, doubleColumn) {
        { index -> scroll.reveal(index, doubleColumn) }
    }
    LocateTargetEffect(target, rows, doubleColumn, onAction, reveal)

    if (doubleColumn) {
        // The reorder state wraps the same grid state the grid scrolls with, so drag handling and
        // scrolling work on one state.
        val reorderState = if (reorderEnabled) rememberReorderableLazyGridState(scroll.grid) { from, to -> move(onAction, group, from.key, to.key) } else null
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier
                .fillMaxSize()
                .verticalScrollbar(scroll.grid),
            state = scroll.grid,
            contentPadding = contentPadding
        ) {
            // Each key is the row's guid, which is also the key that move receives. Every cell
            // spans 1 of the 2 fixed columns, so rows fill the grid two at a time.
            items(
                count = rows.size,
                key = TvProfileGridKeyFunction({ _, row -> row.guid }, rows),
                span = TvProfileGridSpanFunction({ _, _ -> GridItemSpan(1) }, rows),
                contentType = TvProfileGridContentTypeFunction(rows),
            ) { index ->
                val row = rows[index]
                // The item modifier is passed as a lambda, so it is built from this row's guid
                // only when the row asks for it.
                TvProfileCollectionRow(index, row, rows, reorderState, item) { itemModifier(row.guid) }
            }
        }
    } else {
        val reorderState = if (reorderEnabled) rememberReorderableLazyListState(scroll.list) { from, to -> move(onAction, group, from.key, to.key) } else null
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .verticalScrollbar(scroll.list),
            state = scroll.list,
            contentPadding = contentPadding
        ) {
            items(
                count = rows.size,
                key = TvProfileListKeyFunction({ _, row -> row.guid }, rows),
                contentType = TvProfileListContentTypeFunction(rows),
            ) { index ->
                val row = rows[index]
                TvProfileCollectionRow(index, row, rows, reorderState, item) { itemModifier(row.guid) }
            }
        }
    }
}
/**
 * The reorder callbacks give keys typed as Any. Only String keys, which are the guids set above,
 * are forwarded as a move. Any other pair is dropped silently.
 */
private fun move(onAction: (MainAction) -> Unit, group: GroupMapItem, from: Any, to: Any) {
    if (from is String && to is String) onAction(MainAction.MoveServer(group.id, from, to))
}

@Composable
private fun LocateTargetEffect(
    target: LocateTarget?,
    rows: List<ServerRowUiModel>,
    doubleColumn: Boolean,
    onAction: (MainAction) -> Unit,
    reveal: suspend (Int) -> Unit
) {
    if (target == null) return
    // The effect restarts when the target, the rows or the layout changes. If the guid is not
    // found yet, it exits, and a later rows update runs it again.
    LaunchedEffect(target, rows, doubleColumn) {
        val index = rows.indexOfFirst { it.guid == target.serverGuid }
        if (index < 0) return@LaunchedEffect
        // Consume the one-shot only after the target actually exists.
        reveal(index)
        onAction(MainAction.LocateHandled(target))
    }
}
/**
 * In grid mode the answer is always More. In list mode, More maps to Edit and any other action is
 * returned as it is. For example, (Share, false) gives Share, (More, false) gives Edit and (Edit,
 * true) gives More.
 */
internal fun profileReturnAction(action: ProfileRowAction, doubleColumn: Boolean): ProfileRowAction = if (doubleColumn) ProfileRowAction.More else action.takeUnless { it == ProfileRowAction.More } ?: ProfileRowAction.Edit

@Composable
internal fun TvProfileRowLayout(
    model: ServerRowUiModel,
    selected: Boolean,
    interaction: Modifier,
    decoration: Modifier,
    showSelectionMarker: Boolean,
    actions: @Composable RowScope.() -> Unit,
    details: @Composable () -> Unit
) {
    val direction = LocalLayoutDirection.current
    // This is null when the row is not selected, so no state description is set in that case.
    val selectedDescription = selected.takeIf { it }?.let { stringResource(R.string.acc_selected_server) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) {
                if (selectedDescription != null) stateDescription = selectedDescription
            }
            .then(decoration)
            .drawBehind {
                // The bar starts 6dp from the start edge, is 4dp wide and is inset 10dp at top and
                // bottom. In RTL it is mirrored: on a 300px-wide row at density 1, left = 300 - 6
                // - 4 = 290. On a row 15px tall, 15 - 20 is clamped to 0, so nothing visible is
                // drawn.
                if (showSelectionMarker) {
                    val markerWidth = 4.dp.toPx()
                    val inset = 10.dp.toPx()
                    val startOffset = 6.dp.toPx()
                    val left = if (direction == LayoutDirection.Rtl) {
                        size.width - startOffset - markerWidth
                    } else {
                        startOffset
                    }
                    drawRect(
                        color = colorFabActive,
                        topLeft = Offset(left, inset),
                        size = Size(markerWidth, max(size.height - inset * 2f, 0f))
                    )
                }
            }
            .then(interaction),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The 10dp spacer matches where the marker ends, at 6dp + 4dp, so the text never sits
        // under the bar.
        Spacer(Modifier.width(10.dp))
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp, top = 8.dp, end = 12.dp, bottom = 8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The remarks get the remaining width through weight 1, so the actions keep their
                // own size. Long text wraps to 2 lines and then ends with an ellipsis.
                Text(
                    text = model.remarks,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge.copy(lineBreak = LineBreak.Paragraph),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                actions()
            }
            details()
        }
    }
}
@Composable
internal fun RowScope.TvProfileAddress(model: ServerRowUiModel) {
    // The badge draws nothing for blank text. The gap after it is added only when there is a
    // badge.
    SubscriptionBadge(model.subscriptionBadge)
    if (model.subscriptionBadge.isNotBlank()) Spacer(Modifier.width(8.dp))
    Text(
        text = model.statistics,
        modifier = Modifier.weight(1f),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
@Composable
internal fun TvProfileType(type: String) {
    Text(
        text = type,
        color = colorConfigType,
        style = MaterialTheme.typography.bodySmall,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

@Composable
private fun SubscriptionBadge(text: String) {
    // Blank text, including whitespace only, produces no badge at all.
    if (text.isBlank()) return
    Box(
        modifier = Modifier.size(24.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.20f)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text.uppercase(Locale.ROOT),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
internal fun TvProfileTestResult(delayMillis: Long) {
    // A delay of 0 shows empty text. Any other value is formatted with the delay string resource.
    // Negative values use the red ping color, so 120 shows in colorPing and -1 shows in
    // colorPingRed.
    Text(
        text = if (delayMillis == 0L) "" else stringResource(R.string.server_test_delay_value, delayMillis),
        color = if (delayMillis < 0L) colorPingRed else colorPing,
        style = MaterialTheme.typography.bodySmall,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
