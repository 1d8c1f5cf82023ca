package com.belvetec.ang.ui.tv.compose

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow

/** Target index of a move in a one-column list: up and down step by one, left and right stay. */
internal fun singleColumnDpadReorderTarget(index: Int, direction: DpadReorderDirection): Int =
    when (direction) {
        DpadReorderDirection.Up -> index - 1
        DpadReorderDirection.Down -> index + 1
        DpadReorderDirection.Left, DpadReorderDirection.Right -> index
    }

/**
 * Target index of a move in a two-column grid (even indices in the start column): up and down step
 * by a row, left and right move within the row, mirrored in right-to-left layouts.
 */
internal fun twoColumnDpadReorderTarget(index: Int, direction: DpadReorderDirection, rtl: Boolean): Int {
    val startColumn = index % 2 == 0
    return when (direction) {
        DpadReorderDirection.Up -> index - 2
        DpadReorderDirection.Down -> index + 2
        DpadReorderDirection.Left -> if (startColumn == rtl) index + (if (rtl) 1 else -1) else index
        DpadReorderDirection.Right -> if (startColumn != rtl) index + (if (rtl) -1 else 1) else index
    }
}

/** Scrolls the grid so that the moving item [key] (at [index]) stays fully on screen. */
suspend fun keepDpadReorderItemVisible(state: LazyGridState, key: String, index: Int) {
    val info = state.layoutInfo
    val item = info.visibleItemsInfo.firstOrNull { it.key == key }
    if (item == null) {
        state.scrollToItem(index)
        return
    }
    val end = info.viewportEndOffset - info.afterContentPadding
    when {
        item.offset.y < 0 -> state.scrollBy(item.offset.y.toFloat())
        item.offset.y + item.size.height > end -> state.scrollBy((item.offset.y + item.size.height - end).toFloat())
    }
}

/** Scrolls the list so that the moving item [key] (at [index]) stays fully on screen. */
suspend fun keepDpadReorderItemVisible(state: LazyListState, key: String, index: Int) {
    val info = state.layoutInfo
    val item = info.visibleItemsInfo.firstOrNull { it.key == key }
    if (item == null) {
        state.scrollToItem(index)
        return
    }
    val end = info.viewportEndOffset - info.afterContentPadding
    when {
        item.offset < 0 -> state.scrollBy(item.offset.toFloat())
        item.offset + item.size > end -> state.scrollBy((item.offset + item.size - end).toFloat())
    }
}

/**
 * A [DpadReorderState] kept in sync with [keys]. After each move (the keys change while an item
 * moves), [afterMove] gets the moving key and its new index; after a drop it gets the dropped key
 * and -1.
 */
@Composable
internal fun rememberSyncedDpadReorderState(
    keys: List<String>,
    afterMove: suspend (key: Any?, index: Int) -> Unit,
): DpadReorderState {
    val state = remember { DpadReorderState() }
    val currentAfterMove by rememberUpdatedState(afterMove)
    LaunchedEffect(state, keys) {
        val moving = state.movingKey
        state.syncItems(keys)
        if (moving != null && state.isMoving(moving)) currentAfterMove(moving, state.movingIndex)
    }
    LaunchedEffect(state) {
        var previous: Any? = null
        snapshotFlow { state.movingKey }.collect { key ->
            val dropped = previous
            previous = key
            if (key == null && dropped != null) currentAfterMove(dropped, -1)
        }
    }
    return state
}
