/*
 * Holds the main screen's state: the stored profiles loaded from MMKV on the IO dispatcher,
 * per-group views derived from them, and one MainUiState flow that the screens observe and change
 * through onAction. servers and testDelays are the sources. serversForGroup and serverGroupState
 * cache one flow per group id, and these filter again whenever the list, the search text or the
 * delays change. loadServers refreshes everything and completes initialLoad on its first run. It
 * runs again on reloadServerList, on changes to the group-tab setting, and after removals and
 * imports. The service's running state arrives through a receiver that startListenBroadcast
 * registers once and onCleared unregisters.
 */
package com.belvetec.ang.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.LocateTarget
import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.AppNotificationManager
import com.belvetec.ang.handler.AppNotificationType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.ui.mobile.UserAsset
import com.belvetec.ang.ui.mobile.UserAssetStore
import com.belvetec.ang.ui.mobile.main.MainAction
import com.belvetec.ang.ui.mobile.main.MainUiState
import com.belvetec.ang.ui.mobile.main.component.ServerGroupUiState
import com.belvetec.ang.ui.mobile.main.component.ServerRowUiModel
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.QRCodeDecoder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The main screen's view model (phone, TV and the web front end): profiles by group, selection,
 * search, locate, share, the service state and the current profile's test.
 */
class MainViewModel(application: Application) : BaseViewModel(application) {
    private val app: Application get() = getApplication()

    /** Every stored profile, in the stored order. */
    private val servers = MutableStateFlow<List<ServersCache>>(emptyList())
    /**
     * Holds the latest delay per guid. It is filled from storage on each load and updated by
     * testCurrentServer; a row without an entry shows 0.
     */
    private val testDelays = MutableStateFlow<Map<String, Long>>(emptyMap())
    /**
     * Completed by the first loadServers; later calls to complete do nothing.
     */
    private val initialLoad = CompletableDeferred<Unit>()
    /**
     * Keyed by group id, so every caller for one group shares one eagerly started flow. Nothing
     * here removes entries, so each flow lives as long as the view model.
     */
    private val groupServerFlows = mutableMapOf<String, StateFlow<List<ServersCache>>>()
    private val groupStateFlows = mutableMapOf<String, StateFlow<ServerGroupUiState>>()

    /**
     * Seeded from storage, so the stored selection and layout show before the list has loaded.
     */
    private val _uiState = MutableStateFlow(
        MainUiState(
            selectedGuid = MmkvManager.getSelectServer(),
            doubleColumnDisplay = MmkvManager.decodeSettingsBool(PREF_DOUBLE_COLUMN_DISPLAY, false),
            statusText = app.getString(R.string.connection_not_connected),
        )
    )
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    private val _isRunning = MutableLiveData(false)
    val isRunning: LiveData<Boolean> = _isRunning

    private var stateReceiver: BroadcastReceiver? = null

    init {
        reloadServerList()
        viewModelScope.launch {
            // drop(1) skips the first emission, which would only repeat the load started just
            // above; each later emission reloads.
            SettingsChangeManager.setupGroupTab.drop(1).collect { reloadServerList() }
        }
    }

    /** The group's profiles, unfiltered by search; the tabs show its size. */
    fun serversForGroup(groupId: String): StateFlow<List<ServersCache>> =
        groupServerFlows.getOrPut(groupId) {
            // The initial value is filtered at once from servers.value, so a newly asked-for group
            // shows its profiles without waiting for an emission.
            servers.map { list -> list.filter { inGroup(it, groupId) } }
                .stateIn(viewModelScope, SharingStarted.Eagerly, servers.value.filter { inGroup(it, groupId) })
        }

    /** The group's rows as filtered by the current search. */
    fun serverGroupState(groupId: String): StateFlow<ServerGroupUiState> =
        groupStateFlows.getOrPut(groupId) {
            // distinctUntilChanged keeps other MainUiState changes, such as the selection or the
            // status text, from rebuilding the rows.
            val query = _uiState.map { it.searchQuery }.distinctUntilChanged()
            // Any change to the group's list, the query or any delay rebuilds the whole row list
            // of that group.
            combine(serversForGroup(groupId), query, testDelays) { list, q, delays ->
                buildGroupState(groupId, list, q, delays)
            }.stateIn(
                viewModelScope,
                SharingStarted.Eagerly,
                buildGroupState(groupId, serversForGroup(groupId).value, _uiState.value.searchQuery, testDelays.value),
            )
        }

    /** Returns once the stored profiles have been read for the first time. */
    suspend fun awaitInitialProfilePage() {
        initialLoad.await()
    }

    /** Follows the service's state broadcast into [isRunning] and the status text. */
    fun startListenBroadcast() {
        // A second call while a receiver is registered does nothing, so there is at most one
        // receiver.
        if (stateReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing intent or extra reads as not running.
                setRunning(intent?.getBooleanExtra(V2RayServiceManager.EXTRA_RUNNING, false) == true)
            }
        }
        stateReceiver = receiver
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        ContextCompat.registerReceiver(
            app, receiver, IntentFilter(V2RayServiceManager.ACTION_STATE), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // The current state is read right after registering, so the screen is correct without
        // waiting for a broadcast. announce is false so that opening the screen shows no start or
        // stop notice.
        setRunning(V2RayServiceManager.isRunning(), announce = false)
    }

    override fun onCleared() {
        // Nothing is unregistered when startListenBroadcast never ran.
        stateReceiver?.let { app.unregisterReceiver(it) }
        stateReceiver = null
        super.onCleared()
    }

    /** Only a change is announced; the first state read and repeated broadcasts stay silent. */
    private fun setRunning(running: Boolean, announce: Boolean = true) {
        // This compares against the value from before the overwrite below. Example: true after
        // true gives no notice, while false after true notifies a stop.
        if (announce && _isRunning.value != running) {
            notify(if (running) R.string.toast_services_start else R.string.toast_services_stop, AppNotificationType.INFO)
        }
        _isRunning.value = running
        _uiState.update {
            it.copy(
                isRunning = running,
                statusText = app.getString(if (running) R.string.connection_connected else R.string.connection_not_connected),
            )
        }
    }

    /** Handles the actions that need no activity. */
    fun onAction(action: MainAction) {
        when (action) {
            is MainAction.SelectServer -> selectServer(action.guid)
            is MainAction.SelectGroup -> _uiState.update { it.copy(selectedGroupIndex = action.index) }
            is MainAction.MoveServer -> moveServer(action.fromGuid, action.toGuid)
            is MainAction.RemoveServer -> removeServer(action.guid)
            is MainAction.ShareQRCode -> shareQRCode(action.guid)
            is MainAction.ShareClipboard -> shareClipboard(action.guid)
            is MainAction.ShareFullContent -> shareFullContent(action.guid)
            // Setting the bitmap to null is what dismisses the dialog.
            MainAction.DismissQRCodeDialog -> _uiState.update { it.copy(shareQRCodeBitmap = null) }
            is MainAction.Search -> _uiState.update { it.copy(searchQuery = action.query) }
            MainAction.LocateSelected -> locateSelected()
            is MainAction.LocateHandled -> _uiState.update {
                // The target is cleared only if it is still the one that was handled, so a newer
                // locate request made in the meantime is kept.
                if (it.locateTarget == action.target) it.copy(locateTarget = null) else it
            }
            is MainAction.ImportConfig -> importConfig(action.text)
            MainAction.TestCurrentServer -> testCurrentServer()
            // Both actions do nothing in this view model.
            MainAction.ToggleService, is MainAction.EditServer -> Unit
        }
    }

    /** Reads the stored profiles and groups again. */
    fun reloadServerList() {
        viewModelScope.launch { loadServers() }
    }

    private suspend fun loadServers() {
        val (list, groups) = withContext(Dispatchers.IO) {
            // mapNotNull drops guids that are in the stored order but have no stored config, so
            // such an id never becomes a row.
            val list = MmkvManager.decodeServerList().mapNotNull { guid ->
                MmkvManager.decodeServerConfig(guid)?.let { ServersCache(guid, it) }
            }
            list to loadGroups(list)
        }
        // The whole map is replaced, so the delays of removed profiles disappear. This read runs
        // on the main thread, outside the IO block above.
        testDelays.value = list.associate { it.guid to MmkvManager.decodeServerTestDelayMillis(it.guid) }
        servers.value = list
        _uiState.update { state ->
            val selected = state.selectedGuid?.takeIf { guid -> list.any { it.guid == guid } }
            state.copy(
                groups = groups,
                selectedGroupIndex = state.selectedGroupIndex.coerceIn(0, (groups.size - 1).coerceAtLeast(0)),
                selectedGuid = selected,
                doubleColumnDisplay = MmkvManager.decodeSettingsBool(PREF_DOUBLE_COLUMN_DISPLAY, false),
            )
        }
        // Only the first call has an effect; this is where awaitInitialProfilePage callers resume.
        initialLoad.complete(Unit)
    }

    /** The "all" group when the setting asks for it, the default group, then the subscriptions. */
    private fun loadGroups(list: List<ServersCache>): List<GroupMapItem> {
        val subscriptions = MmkvManager.decodeSubscriptions()
        return buildList {
            if (MmkvManager.decodeSettingsBool(PREF_GROUP_ALL_DISPLAY, false)) {
                add(GroupMapItem("", app.getString(R.string.filter_config_all)))
            }
            // The default tab appears when there are no subscriptions, even with no profiles at
            // all, or when at least one profile has an empty subscription id.
            if (subscriptions.isEmpty() || list.any { it.profile.subscriptionId.isEmpty() }) {
                add(GroupMapItem(DEFAULT_GROUP_ID, app.getString(R.string.group_default)))
            }
            // A tab is added for every subscription, even one without profiles, in the order that
            // decodeSubscriptions returns.
            subscriptions.forEach { add(GroupMapItem(it.guid, it.subscription.remarks)) }
        }
    }

    /**
     * The empty id is the all group and matches every profile; any other subscription id must
     * match exactly.
     */
    private fun inGroup(item: ServersCache, groupId: String): Boolean = when (groupId) {
        "" -> true
        DEFAULT_GROUP_ID -> item.profile.subscriptionId.isEmpty()
        else -> item.profile.subscriptionId == groupId
    }

    private fun buildGroupState(
        groupId: String,
        list: List<ServersCache>,
        query: String,
        delays: Map<String, Long>,
    ): ServerGroupUiState {
        // Badges, the first character of each subscription's remarks, appear only in the all
        // group, since all rows in any other group share one subscription id. The subscriptions
        // are read again on every rebuild.
        val badges = if (groupId.isEmpty()) {
            MmkvManager.decodeSubscriptions().associate { it.guid to it.subscription.remarks.take(1) }
        } else {
            emptyMap()
        }
        val rows = list.filter {
            // Matches remarks or server address, ignoring case; a null server counts as empty, and
            // a blank query keeps every row.
            query.isBlank() || it.profile.remarks.contains(query, true) || it.profile.server.orEmpty().contains(query, true)
        }.map {
            val profile = it.profile
            ServerRowUiModel(
                guid = it.guid,
                remarks = profile.remarks,
                profile = profile,
                subscriptionBadge = badges[profile.subscriptionId].orEmpty(),
                statistics = profile.getServerAddressAndPort(),
                typeDescription = profile.configType.name,
                testDelayMillis = delays[it.guid] ?: 0L,
            )
        }
        return ServerGroupUiState(groupId, rows)
    }

    private fun selectServer(guid: String) {
        // Stored at once and mirrored into the UI state; no reload is needed.
        MmkvManager.setSelectServer(guid)
        _uiState.update { it.copy(selectedGuid = guid) }
    }

    /** Moves [fromGuid] to the stored place of [toGuid]; the list updates at once for the drag. */
    private fun moveServer(fromGuid: String, toGuid: String) {
        val list = servers.value.toMutableList()
        val from = list.indexOfFirst { it.guid == fromGuid }
        val to = list.indexOfFirst { it.guid == toGuid }
        // Unknown guids, or a move onto itself, change nothing.
        if (from < 0 || to < 0 || from == to) return
        // Example: in A,B,C,D moving A onto C gives from 0 and to 2. Removing A leaves B,C,D, and
        // inserting at 2 gives B,C,A,D, so A takes C's index and C moves up one place.
        list.add(to, list.removeAt(from))
        // The new list reorders every group flow at once, before the write to storage.
        servers.value = list
        // Stored at once so that quick successive moves are kept in their order.
        MmkvManager.encodeServerList(list.map { it.guid })
    }

    private fun removeServer(guid: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { MmkvManager.removeServer(guid) }
            // Clearing the selection here makes it immediate; the reload that follows would also
            // drop it.
            if (_uiState.value.selectedGuid == guid) _uiState.update { it.copy(selectedGuid = null) }
            reloadServerList()
        }
    }

    private fun shareQRCode(guid: String) {
        viewModelScope.launch {
            // Encoding runs on the Default dispatcher. A profile with no share text gives null,
            // which shows the failure notice.
            val bitmap = withContext(Dispatchers.Default) {
                AngConfigManager.shareConfig(guid)?.let { QRCodeDecoder.createQRCode(it) }
            }
            if (bitmap == null) notify(R.string.toast_failure, AppNotificationType.ERROR) else _uiState.update { it.copy(shareQRCodeBitmap = bitmap) }
        }
    }

    private fun shareClipboard(guid: String) {
        // Runs on the calling thread; a null or empty share text ends in the failure notice.
        copyToClipboard(AngConfigManager.shareConfig(guid))
    }

    /** Complex profiles have no share link: their whole stored content is copied instead. */
    private fun shareFullContent(guid: String) {
        copyToClipboard(MmkvManager.decodeServerConfig(guid)?.let { JsonUtil.toJsonPretty(it) })
    }

    private fun copyToClipboard(text: String?) {
        if (text.isNullOrEmpty()) {
            notify(R.string.toast_failure, AppNotificationType.ERROR)
            return
        }
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        clipboard?.setPrimaryClip(ClipData.newPlainText(null, text))
        notify(R.string.toast_success, AppNotificationType.SUCCESS)
    }

    /** Asks the list of the selected profile's group (the current tab when it holds it) to show it. */
    private fun locateSelected() {
        val state = _uiState.value
        val guid = state.selectedGuid ?: return
        val item = servers.value.firstOrNull { it.guid == guid } ?: return
        val current = state.groups.getOrNull(state.selectedGroupIndex)
        // Example: with groups all, default and S1 and the all tab open, the tab stays, since all
        // holds every profile. With S1 open and a profile of no subscription, the search skips the
        // empty id and finds default at index 1.
        val index = if (current != null && inGroup(item, current.id)) {
            state.selectedGroupIndex
        } else {
            state.groups.indexOfFirst { it.id.isNotEmpty() && inGroup(item, it.id) }
        }
        // Negative when no group other than all holds the profile, for example when its
        // subscription id matches no listed subscription.
        if (index < 0) {
            notify(R.string.toast_server_not_found_in_group, AppNotificationType.INFO)
            return
        }
        // Clearing the search keeps the target row from being filtered out. locateTarget stays set
        // until LocateHandled names this same target.
        _uiState.update {
            it.copy(
                selectedGroupIndex = index,
                searchQuery = "",
                locateTarget = LocateTarget(it.groups[index].id, guid),
            )
        }
    }

    /**
     * Imports as profiles of no subscription (subscription URLs become subscriptions), then shows
     * the default group unless the current tab already holds them.
     */
    private fun importConfig(text: String) {
        viewModelScope.launch {
            val (count, subCount) = withContext(Dispatchers.IO) { AngConfigManager.importBatchConfig(text, "", true) }
            // Both counts at zero or below mean nothing was imported.
            if (count <= 0 && subCount <= 0) {
                notify(R.string.toast_failure, AppNotificationType.ERROR)
                return@launch
            }
            if (count > 0) {
                AppNotificationManager.show(app.getString(R.string.title_import_config_count, count), AppNotificationType.SUCCESS)
            }
            if (subCount > 0) notify(R.string.import_subscription_success, AppNotificationType.SUCCESS)
            // Called directly rather than through reloadServerList, so the groups are current
            // before the tab is chosen below.
            loadServers()
            _uiState.update { state ->
                val current = state.groups.getOrNull(state.selectedGroupIndex)?.id
                val index = state.groups.indexOfFirst { it.id == DEFAULT_GROUP_ID }
                // Switches to the default tab only when profiles were imported and the current tab
                // is neither all nor default. An index of -1 means there is no default tab, so
                // nothing moves.
                if (count > 0 && current != "" && current != DEFAULT_GROUP_ID && index >= 0) {
                    state.copy(selectedGroupIndex = index)
                } else {
                    state
                }
            }
        }
    }

    /** Measures the selected profile's delay and shows the result in the status text. */
    private fun testCurrentServer() {
        val guid = _uiState.value.selectedGuid ?: return
        // Shown at once, before the test starts; the result below replaces it.
        _uiState.update { it.copy(statusText = app.getString(R.string.connection_test_testing)) }
        viewModelScope.launch {
            val delay = withContext(Dispatchers.IO) { V2RayServiceManager.testServerDelay(guid) }
            // The delay is stored even when it is zero or below, so the row shows it too.
            testDelays.update { it + (guid to delay) }
            _uiState.update {
                it.copy(
                    statusText = if (delay > 0) {
                        app.getString(R.string.connection_test_available, delay)
                    } else {
                        app.getString(R.string.connection_test_fail)
                    }
                )
            }
        }
    }

    /** The user's asset files (UserAssetListScreen); UserAssetStore keeps them and their order. */
    val userAssetsFlow: StateFlow<List<UserAsset>> get() = UserAssetStore.assets(app)

    /** Fetches the geo files and every asset that has a URL, then shows how many were updated. */
    fun downloadGeoFiles() {
        // The result of downloadAll goes to toast once the download has finished inside
        // viewModelScope.
        viewModelScope.launch { toast(UserAssetStore.downloadAll(app)) }
    }

    fun removeUserAsset(index: Int) = UserAssetStore.remove(app, index)

    fun moveUserAsset(from: Int, to: Int) = UserAssetStore.move(app, from, to)

    /** Main-screen messages go to the in-app notification host (AppNotificationBridge). */
    private fun notify(resId: Int, type: AppNotificationType) {
        AppNotificationManager.show(app.getString(resId), type)
    }

    companion object {
        const val PREF_DOUBLE_COLUMN_DISPLAY = "pref_double_column_display"
        const val PREF_GROUP_ALL_DISPLAY = "pref_group_all_display"
        const val PREF_CONFIRM_REMOVE = "pref_confirm_remove"

        /** The group of the profiles that belong to no subscription. */
        const val DEFAULT_GROUP_ID = "default"
    }
}
