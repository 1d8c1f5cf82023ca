package com.belvetec.ang.handler

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Tells the main screen that a display setting changed and its group tabs must be rebuilt. */
object SettingsChangeManager {
    private val _setupGroupTab = MutableStateFlow(0)

    /** Counts the requests; the main screen rebuilds its tabs whenever it changes. */
    val setupGroupTab: StateFlow<Int> = _setupGroupTab.asStateFlow()

    fun makeSetupGroupTab() {
        _setupGroupTab.value++
    }
}
