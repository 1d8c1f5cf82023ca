package com.belvetec.ang.handler

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.Utils
import com.tencent.mmkv.MMKV

/**
 * The app's storage: profiles (JSON per guid), the ordered server list, the selected server,
 * test results, subscriptions (JSON per guid, ordered) and settings, each in its MMKV store.
 */
object MmkvManager {
    private const val ID_MAIN = "MAIN"
    private const val ID_PROFILE_FULL_CONFIG = "PROFILE_FULL_CONFIG"
    private const val ID_SERVER_AFF = "SERVER_AFF"
    private const val ID_SUB = "SUB"
    private const val ID_SETTING = "SETTING"

    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_ANG_CONFIGS = "ANG_CONFIGS"
    private const val KEY_SUB_IDS = "SUB_IDS"

    private val mainStorage get() = MMKV.mmkvWithID(ID_MAIN, MMKV.MULTI_PROCESS_MODE)
    private val profileStorage get() = MMKV.mmkvWithID(ID_PROFILE_FULL_CONFIG, MMKV.MULTI_PROCESS_MODE)
    private val serverAffStorage get() = MMKV.mmkvWithID(ID_SERVER_AFF, MMKV.MULTI_PROCESS_MODE)
    private val subStorage get() = MMKV.mmkvWithID(ID_SUB, MMKV.MULTI_PROCESS_MODE)
    private val settingsStorage get() = MMKV.mmkvWithID(ID_SETTING, MMKV.MULTI_PROCESS_MODE)

    // region servers

    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)

    fun setSelectServer(guid: String) {
        mainStorage.encode(KEY_SELECTED_SERVER, guid)
    }

    /** All server guids in display order. */
    fun decodeServerList(): MutableList<String> = decodeList(mainStorage, KEY_ANG_CONFIGS)

    /** The guids of one group's servers (profiles whose subscriptionId is [subid]), in order. */
    fun decodeServerList(subid: String): MutableList<String> =
        decodeServerList().filterTo(mutableListOf()) { decodeServerConfig(it)?.subscriptionId == subid }

    fun encodeServerList(serverList: List<String>) {
        mainStorage.encode(KEY_ANG_CONFIGS, JsonUtil.toJson(serverList))
    }

    fun decodeServerConfig(guid: String): ProfileItem? {
        if (guid.isBlank()) return null
        val json = profileStorage.decodeString(guid) ?: return null
        return JsonUtil.fromJson(json, ProfileItem::class.java)
    }

    /**
     * Stores [config] under [guid], or under a new guid when [guid] is blank; a new guid is
     * appended to the server list and selected when nothing is. Returns the guid.
     */
    fun encodeServerConfig(guid: String, config: ProfileItem): String {
        val key = guid.ifBlank { Utils.getUuid() }
        profileStorage.encode(key, JsonUtil.toJson(config))
        val serverList = decodeServerList()
        if (!serverList.contains(key)) {
            serverList.add(key)
            encodeServerList(serverList)
            if (getSelectServer().isNullOrBlank()) setSelectServer(key)
        }
        return key
    }

    fun removeServer(guid: String) {
        if (guid.isBlank()) return
        if (getSelectServer() == guid) mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
        val serverList = decodeServerList()
        serverList.remove(guid)
        encodeServerList(serverList)
        profileStorage.removeValueForKey(guid)
        serverAffStorage.removeValueForKey(guid)
    }

    /** Removes every server of the group [subid]; returns how many were removed. */
    fun removeServerViaSubid(subid: String): Int {
        val guids = decodeServerList(subid)
        guids.forEach { removeServer(it) }
        return guids.size
    }

    /** Removes stored profiles that the server list no longer names; returns how many. */
    fun removeOrphanProfiles(): Int {
        val serverList = decodeServerList().toSet()
        val orphans = profileStorage.allKeys().orEmpty().filter { it !in serverList }
        orphans.forEach { profileStorage.removeValueForKey(it) }
        return orphans.size
    }

    /** Last delay test result in ms: 0 untested, below 0 failed. */
    fun decodeServerTestDelayMillis(guid: String): Long = serverAffStorage.decodeLong(guid, 0L)

    fun encodeServerTestDelayMillis(guid: String, testResult: Long) {
        serverAffStorage.encode(guid, testResult)
    }

    // endregion

    // region subscriptions

    /** Subscription guids in display order. */
    fun decodeSubsList(): MutableList<String> = decodeList(mainStorage, KEY_SUB_IDS)

    fun encodeSubsList(subsList: List<String>) {
        mainStorage.encode(KEY_SUB_IDS, JsonUtil.toJson(subsList))
    }

    fun decodeSubscriptions(): List<SubscriptionCache> =
        decodeSubsList().mapNotNull { guid -> decodeSubscription(guid)?.let { SubscriptionCache(guid, it) } }

    fun decodeSubscription(subid: String): SubscriptionItem? {
        if (subid.isBlank()) return null
        val json = subStorage.decodeString(subid) ?: return null
        return JsonUtil.fromJson(json, SubscriptionItem::class.java)
    }

    /** Stores [subItem] under [guid], or a new guid when blank (appended to the list); returns the guid. */
    fun encodeSubscription(guid: String, subItem: SubscriptionItem): String {
        val key = guid.ifBlank { Utils.getUuid() }
        subStorage.encode(key, JsonUtil.toJson(subItem))
        val subsList = decodeSubsList()
        if (!subsList.contains(key)) {
            subsList.add(key)
            encodeSubsList(subsList)
        }
        return key
    }

    /** Removes the subscription and its servers. */
    fun removeSubscription(subid: String) {
        subStorage.removeValueForKey(subid)
        encodeSubsList(decodeSubsList().apply { remove(subid) })
        removeServerViaSubid(subid)
    }

    // endregion

    // region settings

    fun encodeSettings(key: String, value: String?): Boolean = settingsStorage.encode(key, value)
    fun encodeSettings(key: String, value: Boolean): Boolean = settingsStorage.encode(key, value)

    fun decodeSettingsString(key: String, defaultValue: String? = null): String? =
        settingsStorage.decodeString(key, defaultValue)

    fun decodeSettingsBool(key: String, defaultValue: Boolean = false): Boolean =
        settingsStorage.decodeBool(key, defaultValue)

    /** Compose state bound to a boolean setting; every write is stored at once. */
    @Composable
    fun rememberMmkvBool(key: String, default: Boolean): MutableState<Boolean> =
        remember(key) { StoredState(decodeSettingsBool(key, default)) { encodeSettings(key, it) } }

    /** Compose state bound to a string setting; every write is stored at once. */
    @Composable
    fun rememberMmkvString(key: String, default: String): MutableState<String> =
        remember(key) { StoredState(decodeSettingsString(key, default) ?: default) { encodeSettings(key, it) } }

    private class StoredState<T>(initial: T, private val store: (T) -> Unit) : MutableState<T> {
        private val state = mutableStateOf(initial)
        override var value: T
            get() = state.value
            set(value) {
                state.value = value
                store(value)
            }

        override fun component1(): T = value
        override fun component2(): (T) -> Unit = { value = it }
    }

    // endregion

    private fun decodeList(storage: MMKV, key: String): MutableList<String> {
        val json = storage.decodeString(key) ?: return mutableListOf()
        return JsonUtil.fromJson(json, Array<String>::class.java)?.toMutableList() ?: mutableListOf()
    }
}
