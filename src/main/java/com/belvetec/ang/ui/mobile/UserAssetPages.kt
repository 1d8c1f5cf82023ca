/*
 * Holds the shared Compose pieces for the user asset screens: a reorderable list page, a tooltip
 * icon button, a two-line row and an add/edit form, together with the view model that drives that
 * form. ListPage reports moves and removals through callbacks and records the removed row's index
 * per list, which callers read back with stickyIndex. ProfilePage reads and writes the view
 * model's fields through InputInfo properties and calls its save, delete and close.
 * ProfileEditViewModel expects edit before initAssets, and on save it calls UserAssetStore in a
 * coroutine before closing.
 */
package com.belvetec.ang.ui.mobile

import android.app.Application
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.ui.mobile.compose.FormTextField
import com.belvetec.ang.ui.mobile.compose.reorderableDragHandle
import com.belvetec.ang.vm.BaseViewModel
import com.belvetec.ang.vm.MainViewModel
import kotlinx.coroutines.launch
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyListState
import java.util.WeakHashMap
import kotlin.reflect.KMutableProperty0

/** The main view model of the screen; the host activity provides it. */
val LocalMainViewModel = staticCompositionLocalOf<MainViewModel> { error("LocalMainViewModel is not provided") }

/** The row each list last acted on (its remove button), read through [stickyIndex]. */
private val stickyIndices = WeakHashMap<LazyListState, Int>()

/** Index of the row whose remove button was pressed last in this list, -1 for none. */
fun LazyListState.stickyIndex(): Int = stickyIndices[this] ?: -1

/**
 * A list screen: title bar with add and edit-mode toggle, a FAB, and [list] after
 * [headerContent]. In edit mode rows get a drag handle (reported by [onItemMove]) and a remove
 * button (which marks the row for [stickyIndex] and calls [onRemoveClick]). With more than one
 * column the rows are shown side by side and cannot be dragged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T> ListPage(
    listState: LazyListState,
    list: List<T>,
    @StringRes pageLabel: Int,
    columns: Int,
    keyFn: (T) -> Any,
    itemFn: @Composable (T) -> Unit,
    onFabClick: () -> Unit,
    fabIcon: @Composable () -> Unit,
    addIcon: @Composable () -> Unit,
    editIcon: @Composable () -> Unit,
    removeIcon: @Composable () -> Unit,
    onAddClick: () -> Unit,
    onRemoveClick: () -> Unit,
    onItemMove: (Int, Int) -> Unit,
    @StringRes addPageLabel: Int,
    @StringRes editPageLabel: Int,
    headerContent: LazyListScope.() -> Unit,
) {
    // Saved across recreation, so edit mode survives a rotation.
    var editMode by rememberSaveable { mutableStateOf(false) }
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // The reorder callback is created once, so it reads the list through this state to see the
    // latest items, not those of the first composition.
    val currentList by rememberUpdatedState(list)
    // The library reports keys; they are mapped back to positions in the current list before
    // onItemMove is called.
    val reorderState = rememberReorderableLazyListState(listState) { from, to ->
        val fromIndex = currentList.indexOfFirst { keyFn(it) == from.key }
        val toIndex = currentList.indexOfFirst { keyFn(it) == to.key }
        // A move whose key is not in the list, such as a header item, gives -1 and is ignored.
        if (fromIndex >= 0 && toIndex >= 0) onItemMove(fromIndex, toIndex)
    }
    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(pageLabel),
                onBackClick = { backDispatcher?.onBackPressed() },
                actions = {
                    LabeledIconButton(stringResource(addPageLabel), onAddClick, addIcon)
                    LabeledIconButton(stringResource(editPageLabel), { editMode = !editMode }, editIcon)
                },
            )
        },
        floatingActionButton = { FloatingActionButton(onClick = onFabClick, content = fabIcon) },
    ) { padding ->
        LazyColumn(state = listState, modifier = Modifier.padding(padding)) {
            headerContent()
            // Five items in two columns become the rows [a, b], [c, d], [e]; these rows have no
            // reorder wrapper, so nothing can be dragged.
            if (columns > 1) {
                items(list.chunked(columns)) { row ->
                    Row {
                        row.forEach { Column(Modifier.weight(1f)) { itemFn(it) } }
                        // Empty weighted cells fill the last row, so its items keep the same width
                        // as those in full rows.
                        repeat(columns - row.size) { Column(Modifier.weight(1f)) {} }
                    }
                }
            } else {
                // keyFn must give unique keys, because the list and the drag state both find rows
                // by them.
                items(list, key = keyFn) { item ->
                    ReorderableItem(reorderState, key = keyFn(item)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The drag handle exists only in edit mode, so rows cannot be dragged
                            // outside it.
                            if (editMode) {
                                Icon(
                                    painter = painterResource(R.drawable.ic_menu_24dp),
                                    contentDescription = null,
                                    modifier = reorderableDragHandle().padding(12.dp),
                                )
                            }
                            // The row content takes all width left by the handle and remove
                            // button.
                            Column(Modifier.weight(1f)) { itemFn(item) }
                            if (editMode) {
                                // The index is stored before onRemoveClick runs, so the callback
                                // can read it through listState.stickyIndex(); indexOf finds the
                                // first equal item, or -1.
                                IconButton(
                                    onClick = {
                                        stickyIndices[listState] = currentList.indexOf(item)
                                        onRemoveClick()
                                    },
                                    content = removeIcon,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** An icon button whose [label] shows as a tooltip on long press. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LabeledIconButton(label: String, onClick: () -> Unit, icon: @Composable () -> Unit) {
    // The label is shown only as a tooltip, and the button performs the click on its own.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(label) } },
        state = rememberTooltipState(),
    ) {
        IconButton(onClick = onClick, content = icon)
    }
}

/** A list row: a title and, under it, a smaller line. */
@Composable
fun BigTextWithSubContent(bigText: String, onClick: () -> Unit, subContent: String) {
    // clickable comes before padding, so the padded area is also part of the touch target.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(text = bigText, style = MaterialTheme.typography.titleMedium)
        Text(
            text = subContent,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** One text input of [ProfilePage]: its label and the property it edits. */
class InputInfo(@StringRes val labelResId: Int, val editTextGetter: KMutableProperty0<String>)

/** Add/edit form: a field for each of [inputs], delete (when editing) and save in the title bar. */
@Composable
fun ProfilePage(
    viewModel: ProfileEditViewModel,
    inputs: List<InputInfo>,
    deleteIcon: @Composable () -> Unit,
    saveIcon: @Composable () -> Unit,
    @StringRes addPageLabel: Int,
    @StringRes editPageLabel: Int,
) {
    /**
     * isNew chooses between the add and edit titles, and the delete button appears only for an
     * existing asset.
     */
    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(if (viewModel.isNew) addPageLabel else editPageLabel),
                onBackClick = viewModel::close,
                isLoading = viewModel.isSaving,
                actions = {
                    if (!viewModel.isNew) IconButton(onClick = viewModel::delete, content = deleteIcon)
                    IconButton(onClick = viewModel::save, enabled = !viewModel.isSaving, content = saveIcon)
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // Each field shows the bound property's current value and writes every edit straight
            // back into it.
            inputs.forEach { input ->
                FormTextField(
                    label = stringResource(input.labelResId),
                    value = input.editTextGetter.get(),
                    onValueChange = { input.editTextGetter.set(it) },
                )
            }
        }
    }
}

/**
 * The user asset form: [edit] opens it for an asset (null adds one), [save] downloads the URL into
 * the asset and closes it, [delete] removes the asset.
 */
class ProfileEditViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Holds the field text; initAssets fills it from the asset, and save trims it before use.
     */
    var url by mutableStateOf("")
    var remarks by mutableStateOf("")
    /**
     * Set only by edit and close; the host screen reads it to show or hide the form.
     */
    var isOpen by mutableStateOf(false)
        private set
    /**
     * True while a save is running; it disables the save button and shows loading in the title
     * bar.
     */
    var isSaving by mutableStateOf(false)
        private set
    /**
     * The asset being edited, or null when adding; isNew and delete depend on it.
     */
    private var asset: UserAsset? = null
    /**
     * Cleared by edit so that the next initAssets refills the fields.
     */
    private var initialized = false

    /**
     * True after edit(null), false after edit with an existing asset.
     */
    val isNew: Boolean get() = asset == null

    /**
     * Must be called before initAssets; it sets the target asset and opens the form, but does not
     * touch the fields.
     */
    fun edit(asset: UserAsset?) {
        this.asset = asset
        initialized = false
        isOpen = true
    }

    /** Fills the fields from the asset once per [edit]. */
    fun initAssets() {
        // Later calls return here, so recomposition does not overwrite what the user has typed.
        if (initialized) return
        initialized = true
        url = asset?.url.orEmpty()
        remarks = asset?.remarks.orEmpty()
    }

    fun close() {
        isOpen = false
    }

    fun save() {
        val link = url.trim()
        if (!link.startsWith("http://") && !link.startsWith("https://")) {
            toast(R.string.toast_invalid_url)
            return
        }
        val name = remarks.trim().ifEmpty { link.substringAfterLast('/').substringBefore('?') }
        // An empty name, as from a URL ending in "/", or a name with a slash is refused with the
        // same invalid-URL toast.
        if (name.isEmpty() || name.contains('/')) {
            toast(R.string.toast_invalid_url)
            return
        }
        // Set before the coroutine starts, so a second tap on save is blocked while the first
        // runs.
        isSaving = true
        viewModelScope.launch {
            // The asset being edited (null for a new one) is passed along with the checked name
            // and link.
            val ok = UserAssetStore.add(getApplication(), asset, name, link)
            isSaving = false
            toast(if (ok) R.string.toast_success else R.string.toast_failure)
            // On failure the form stays open with its fields, so the user can try again.
            if (ok) close()
        }
    }

    fun delete() {
        // Does nothing when adding, as there is nothing to remove.
        val current = asset ?: return
        val list = UserAssetStore.assets(getApplication()).value
        // Finds the asset's position by equality in the store's current list and removes it at
        // that index.
        UserAssetStore.remove(getApplication(), list.indexOf(current))
        close()
    }
}
