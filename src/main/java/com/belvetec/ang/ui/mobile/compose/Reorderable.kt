package com.belvetec.ang.ui.mobile.compose

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import sh.calvin.reorderable.ReorderableCollectionItemScope

/** Drag handle that starts a drag at once (for a handle icon), with a haptic tick. */
@Composable
fun ReorderableCollectionItemScope.reorderableDragHandle(): Modifier {
    val haptics = LocalHapticFeedback.current
    return Modifier.draggableHandle(
        onDragStarted = { haptics.performHapticFeedback(HapticFeedbackType.LongPress) },
    )
}

/** The whole item is the handle: a long press picks it up; it lifts while dragged. */
@Composable
private fun ReorderableItemBox(
    scope: ReorderableCollectionItemScope,
    isDragging: Boolean,
    shape: Shape,
    color: Color,
    content: @Composable () -> Unit,
) {
    val haptics = LocalHapticFeedback.current
    val elevation by animateDpAsState(if (isDragging) 4.dp else 0.dp, label = "ReorderableElevation")
    val handle = with(scope) {
        Modifier.longPressDraggableHandle(
            onDragStarted = { haptics.performHapticFeedback(HapticFeedbackType.LongPress) },
        )
    }
    Surface(modifier = handle, shape = shape, color = color, shadowElevation = elevation) {
        content()
    }
}

/** Row of a reorderable list. */
@Composable
fun ReorderableListItem(
    scope: ReorderableCollectionItemScope,
    isDragging: Boolean,
    content: @Composable () -> Unit,
) {
    ReorderableItemBox(scope, isDragging, RectangleShape, MaterialTheme.colorScheme.surface, content)
}

/** Cell of a reorderable grid; the cell draws its own card, so the wrapper stays transparent. */
@Composable
fun ReorderableGridItem(
    scope: ReorderableCollectionItemScope,
    isDragging: Boolean,
    content: @Composable () -> Unit,
) {
    ReorderableItemBox(scope, isDragging, RoundedCornerShape(12.dp), Color.Transparent, content)
}

/**
 * Draws a thumb at the right edge. [thumb] gives the visible part of the content as (start, size),
 * both fractions of the whole; null draws nothing (everything fits).
 */
@Composable
private fun Modifier.scrollbar(thumb: () -> Pair<Float, Float>?): Modifier {
    val color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f)
    return drawWithContent {
        drawContent()
        val (start, length) = thumb() ?: return@drawWithContent
        val width = 4.dp.toPx()
        val height = (length * size.height).coerceAtLeast(24.dp.toPx()).coerceAtMost(size.height)
        val top = (start * size.height).coerceIn(0f, size.height - height)
        drawRoundRect(
            color = color,
            topLeft = Offset(size.width - width - 2.dp.toPx(), top),
            size = Size(width, height),
            cornerRadius = CornerRadius(width / 2),
        )
    }
}

/** Scrollbar of a scrolling column; put it before `verticalScroll` so it measures the viewport. */
@Composable
fun Modifier.verticalScrollbar(state: ScrollState): Modifier = scrollbar {
    if (state.maxValue <= 0 || state.viewportSize <= 0) return@scrollbar null
    val total = (state.maxValue + state.viewportSize).toFloat()
    state.value / total to state.viewportSize / total
}

@Composable
fun Modifier.verticalScrollbar(state: LazyListState): Modifier = scrollbar {
    val info = state.layoutInfo
    val visible = info.visibleItemsInfo
    if (visible.isEmpty() || !state.canScrollForward && !state.canScrollBackward) return@scrollbar null
    val first = visible.first()
    val offset = if (first.size > 0) state.firstVisibleItemScrollOffset / first.size.toFloat() else 0f
    val total = info.totalItemsCount.toFloat()
    (first.index + offset) / total to visible.size / total
}

@Composable
fun Modifier.verticalScrollbar(state: LazyGridState): Modifier = scrollbar {
    val info = state.layoutInfo
    val visible = info.visibleItemsInfo
    if (visible.isEmpty() || !state.canScrollForward && !state.canScrollBackward) return@scrollbar null
    val first = visible.first()
    val offset = if (first.size.height > 0) state.firstVisibleItemScrollOffset / first.size.height.toFloat() else 0f
    val total = info.totalItemsCount.toFloat()
    (first.index + offset) / total to visible.size / total
}
