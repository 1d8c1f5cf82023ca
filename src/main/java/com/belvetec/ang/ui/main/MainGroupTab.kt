/*
 * Draws a pill-shaped, horizontally scrollable bar with one tab per GroupMapItem, tinting the
 * selected tab and adding a badge with its group's server count. GroupTabBar measures the width
 * left inside the bar's padding and passes it to EqualOrNaturalTabsLayout, which fixes each tab's
 * width. Each GroupTabItem collects its own group's server flow, which MainViewModel supplies once
 * per group id. A tap sends the tab's index back through onTabClick, and the selected tab scrolls
 * itself into view once its size is known.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.luminance
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.vm.MainViewModel

import kotlinx.coroutines.flow.StateFlow

/**
 * Applied on both sides of the Row and subtracted twice from the measured width, so the available
 * width matches the space the tabs actually get.
 */
private val TAB_BAR_PADDING = 3.dp
private val TAB_SPACING = 2.dp
private val TAB_HEIGHT = 30.dp
private val SELECTED_TAB_MARGIN = 12.dp

@Composable
fun GroupTabBar(
    groups: List<GroupMapItem>,
    selectedTabIndex: Int,
    mainViewModel: MainViewModel,
    onTabClick: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = MaterialTheme.colorScheme
    // A surface luminance below 0.5 counts as a dark theme, which picks a raised container colour
    // and a stronger border alpha.
    val isDark = colors.surface.luminance() < 0.5f
    // Clamps a stale index, so index 7 with five groups highlights tab 4.
    val safeSelectedIndex = selectedTabIndex.coerceIn(0, groups.lastIndex)

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        shape = CircleShape,
        color = if (isDark) colors.surfaceContainerHigh else colors.surface,
        border = BorderStroke(0.5.dp, colors.outlineVariant.copy(alpha = if (isDark) 0.6f else 0.35f)),
        shadowElevation = 3.dp,
    ) {
        BoxWithConstraints {
            // For example, a maxWidth of 1000 px with 3 dp padding at density 2 leaves 1000 - 6 *
            // 2 = 988 px.
            val availableWidthPx = with(LocalDensity.current) {
                constraints.maxWidth - TAB_BAR_PADDING.roundToPx() * 2
            }
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(TAB_BAR_PADDING),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                EqualOrNaturalTabsLayout(availableWidthPx = availableWidthPx) {
                    groups.forEachIndexed { index, group ->
                        key(group.id) {
                            // Keyed by group id and view model, so serversForGroup is called once
                            // per group rather than on every recomposition, and key(group.id)
                            // keeps that state with its group if the list is reordered.
                            val serversFlow = remember(group.id, mainViewModel) {
                                mainViewModel.serversForGroup(group.id)
                            }

                            GroupTabItem(
                                item = group,
                                selected = index == safeSelectedIndex,
                                serverFlow = serversFlow,
                                onClick = remember(index, onTabClick) {
                                    { onTabClick(index) }
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Gives every tab an equal share of the available width unless some tab needs more;
 * then tabs keep their natural widths, stretched evenly when they still fit.
 */
@Composable
private fun EqualOrNaturalTabsLayout(
    availableWidthPx: Int,
    content: @Composable () -> Unit
) {
    // The policy is rebuilt only when the available width changes, and every tab gets the fixed
    // height TAB_HEIGHT.
    val measurePolicy = remember(availableWidthPx) {
        MeasurePolicy { measurables: List<Measurable>, constraints: Constraints ->
            if (measurables.isEmpty()) return@MeasurePolicy layout(0, 0) {}

            val spacingPx = TAB_SPACING.roundToPx()
            val heightPx = TAB_HEIGHT.roundToPx()
            val totalSpacingPx = spacingPx * (measurables.size - 1)
            // Each tab's natural width is its max intrinsic width at the fixed tab height, meaning
            // the width it needs to show its label and badge unclipped.
            val naturalWidthsPx = measurables.map { it.maxIntrinsicWidth(heightPx) }
            val equalWidthPx = (availableWidthPx - totalSpacingPx) / measurables.size

            // With 300 px available, three tabs and 4 px spacing, the spacing totals 8 and the
            // equal share is 97. Natural widths 60, 120 and 80 exceed it at 120, and they sum to
            // 268 ≤ 300, so each gains (300 - 8 - 260) / 3 = 10 and becomes 70, 130 and 90. If all
            // natural widths fit within 97, each tab gets 97.
            val widthsPx = when {
                // With no positive width to share, tabs keep their natural widths.
                availableWidthPx <= 0 -> naturalWidthsPx
                naturalWidthsPx.any { it > equalWidthPx } -> {
                    if (naturalWidthsPx.sum() + totalSpacingPx <= availableWidthPx) {
                        val extraPx = (availableWidthPx - totalSpacingPx - naturalWidthsPx.sum()) / measurables.size
                        naturalWidthsPx.map { it + extraPx }
                    } else {
                        // Too wide to fit, so tabs keep natural widths and the enclosing
                        // horizontalScroll lets the user scroll the overflow.
                        naturalWidthsPx
                    }
                }
                else -> List(measurables.size) { equalWidthPx }
            }

            // Fixed constraints force each tab to exactly its chosen width and the shared height.
            val placeables = measurables.mapIndexed { index, measurable ->
                measurable.measure(Constraints.fixed(widthsPx[index], heightPx))
            }

            // Integer division can leave a few pixels unused, so the reported width is the real
            // sum rather than availableWidthPx.
            layout(width = widthsPx.sum() + totalSpacingPx, height = heightPx) {
                var xPx = 0
                placeables.forEach { placeable ->
                    placeable.placeRelative(x = xPx, y = 0)
                    // Each tab starts one spacing gap after the previous tab's right edge.
                    xPx += placeable.width + spacingPx
                }
            }
        }
    }

    Layout(content = content, measurePolicy = measurePolicy)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun GroupTabItem(
    item: GroupMapItem,
    selected: Boolean,
    serverFlow: StateFlow<List<ServersCache>>,
    onClick: () -> Unit
) {
    val servers by serverFlow.collectAsStateWithLifecycle()
    // An item with an empty id shows no badge, whatever its flow holds.
    val subscriptionServerCount = if (item.id.isEmpty()) 0 else servers.size
    val colors = MaterialTheme.colorScheme

    val bringRequester = remember { BringIntoViewRequester() }
    // The size stays zero until the first layout, which tells the effect below that there is
    // nothing to bring into view yet.
    val sizeState = remember { mutableStateOf(IntSize.Zero) }
    val selectedTabMargin = with(LocalDensity.current) { SELECTED_TAB_MARGIN.toPx() }
    // The effect restarts whenever the selection or the measured size changes, so a newly selected
    // tab is scrolled to once it has been laid out.
    LaunchedEffect(selected, sizeState.value) {
        if (selected && sizeState.value != IntSize.Zero) {
            // The rectangle extends SELECTED_TAB_MARGIN past both edges, so the scroll leaves some
            // space beside the selected tab instead of stopping flush at the viewport edge.
            bringRequester.bringIntoView(
                Rect(
                    left = -selectedTabMargin,
                    top = 0f,
                    right = sizeState.value.width.toFloat() + selectedTabMargin,
                    bottom = sizeState.value.height.toFloat()
                )
            )
        }
    }
    // Remembered so onSizeChanged gets the same callback instance on every recomposition.
    val onSizeChanged = remember<(IntSize) -> Unit> {
        { size ->
            sizeState.value = size
        }
    }

    // Clip comes before the background and selectable, so the tint and ripple follow the circle
    // shape, and padding comes after them, so the touch target includes it.
    Row(
        modifier = Modifier
            .bringIntoViewRequester(bringRequester)
            .onSizeChanged(onSizeChanged)
            .clip(CircleShape)
            .background(if (selected) colors.primary.copy(alpha = 0.12f) else Color.Transparent)
            .selectable(
                selected = selected,
                role = Role.Tab,
                onClick = onClick
            )
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label stays on one line and ends with an ellipsis when the layout gives the tab less
        // than its natural width.
        Text(
            text = item.remarks,
            color = if (selected) colors.primary else colors.onSurfaceVariant,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall
        )
        // The badge with its spacer shows only for a positive count, so tabs for empty groups stay
        // narrower.
        if (subscriptionServerCount > 0) {
            Spacer(modifier = Modifier.width(3.dp))
            Box(
                modifier = Modifier
                    .defaultMinSize(minWidth = 16.dp, minHeight = 16.dp)
                    .clip(CircleShape)
                    .background(if (selected) colors.primary else colors.onSurfaceVariant.copy(alpha = 0.55f))
                    .padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = subscriptionServerCount.toString(),
                    color = if (selected) colors.onPrimary else colors.surface,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, lineHeight = 12.sp),
                )
            }
        }
    }
}
