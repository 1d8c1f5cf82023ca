package com.belvetec.ang.ui.tv.main

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.ui.mobile.main.MainAction
import com.belvetec.ang.ui.mobile.main.component.ServerRowUiModel
import sh.calvin.reorderable.ReorderableCollectionItemScope
import sh.calvin.reorderable.ReorderableLazyGridState
import sh.calvin.reorderable.ReorderableLazyListState

/** The inline action buttons of a TV profile row. */
enum class ProfileRowAction(
    @DrawableRes val icon: Int,
    @StringRes val label: Int,
    @StringRes val description: Int,
) {
    Share(R.drawable.ic_share_24dp, R.string.title_configuration_share, R.string.title_configuration_share),
    Edit(R.drawable.ic_edit_24dp, R.string.action_edit, R.string.acc_edit),
    Delete(R.drawable.ic_delete_24dp, R.string.action_delete, R.string.acc_delete),
    More(R.drawable.ic_more_vert_24dp, R.string.acc_more, R.string.acc_more),
}

/** A pending bulk-delete confirmation: its message and the action run on confirm. */
internal class TvBulkDeleteTarget(
    @StringRes val messageRes: Int,
    val action: MainAction,
)

/** The open share / More menu of one profile: where focus returns, and the neighbour for a delete. */
internal data class TvShareTarget(
    val profile: ProfileItem,
    val origin: TvMainFocusTarget.Profile,
    val neighbor: String?,
)

/** A pending single-profile delete confirmation; it survives recreation through [Saver]. */
internal data class TvDeleteTarget(
    val name: String,
    val origin: TvMainFocusTarget.Profile,
    val neighbor: String?,
) {
    companion object {
        val Saver: Saver<TvDeleteTarget?, Any> =
            listSaver<TvDeleteTarget?, String>(
                save = { target ->
                    if (target == null) {
                        emptyList()
                    } else {
                        listOf(target.name, target.origin.guid, target.origin.action?.name.orEmpty(), target.neighbor.orEmpty())
                    }
                },
                restore = { value ->
                    TvDeleteTarget(
                        name = value[0],
                        origin = TvMainFocusTarget.Profile(value[1], value[2].ifEmpty { null }?.let(ProfileRowAction::valueOf)),
                        neighbor = value[3].ifEmpty { null },
                    )
                },
            )
    }
}

/** Which selection was last scrolled into view for a group, so the scroll is not repeated. */
internal data class ProfileReveal(
    val generation: Int,
    val guid: String,
    val doubleColumn: Boolean,
)

/** The focus requesters of one profile row: the row, one per action button, and their order. */
internal class ProfileRowFocus(actions: List<ProfileRowAction>) {
    val row = FocusRequester()
    val buttons: Map<ProfileRowAction, FocusRequester> = actions.associateWith { FocusRequester() }
    val order: List<FocusRequester> = listOf(row) + buttons.values
}

/** Both scroll states, so that switching layout keeps each position. */
@Stable
internal class TvProfileScrollState(
    val list: LazyListState,
    val grid: LazyGridState,
) {
    /** Scrolls row [index] into view unless it is already fully shown. */
    suspend fun reveal(index: Int, doubleColumn: Boolean) {
        if (index < 0) return
        if (doubleColumn) {
            val info = grid.layoutInfo
            val item = info.visibleItemsInfo.firstOrNull { it.index == index }
            val end = info.viewportEndOffset - info.afterContentPadding
            if (item == null || item.offset.y < 0 || item.offset.y + item.size.height > end) grid.scrollToItem(index)
        } else {
            val info = list.layoutInfo
            val item = info.visibleItemsInfo.firstOrNull { it.index == index }
            val end = info.viewportEndOffset - info.afterContentPadding
            if (item == null || item.offset < 0 || item.offset + item.size > end) list.scrollToItem(index)
        }
    }
}

/** Wraps the parent spec and rounds its scroll distances to whole pixels. */
@OptIn(ExperimentalFoundationApi::class)
internal class PixelAlignedBringIntoViewSpec(
    private val parentSpec: BringIntoViewSpec,
) : BringIntoViewSpec {
    @Suppress("DEPRECATION")
    override val scrollAnimationSpec: AnimationSpec<Float>
        get() = parentSpec.scrollAnimationSpec

    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float =
        pixelAlignedScrollDistance(parentSpec.calculateScrollDistance(offset, size, containerSize))
}

/** One grid row, wrapped in ReorderableItem when a reorder state exists. */
@Composable
internal fun LazyGridItemScope.TvProfileCollectionRow(
    index: Int,
    row: ServerRowUiModel,
    rows: List<ServerRowUiModel>,
    reorderState: ReorderableLazyGridState?,
    item: @Composable (Int, ServerRowUiModel, ReorderableCollectionItemScope?, Boolean) -> Unit,
    itemModifier: () -> Modifier,
) {
    val content = TvProfileGridItemContent(rows, reorderState, item) { itemModifier() }
    content(this, index)
}

/** One list row, wrapped in ReorderableItem when a reorder state exists. */
@Composable
internal fun LazyItemScope.TvProfileCollectionRow(
    index: Int,
    row: ServerRowUiModel,
    rows: List<ServerRowUiModel>,
    reorderState: ReorderableLazyListState?,
    item: @Composable (Int, ServerRowUiModel, ReorderableCollectionItemScope?, Boolean) -> Unit,
    itemModifier: () -> Modifier,
) {
    val content = TvProfileListItemContent(rows, reorderState, item) { itemModifier() }
    content(this, index)
}
