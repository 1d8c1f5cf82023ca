package com.belvetec.ang

import android.app.Application
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.license.LicenseManager
import com.belvetec.ang.ui.mobile.compose.ThemeManager
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * App start: the stores, the licence, the stored language and theme, then the licence
 * registration and status check in the background.
 */
class AngApplication : Application() {
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        LicenseManager.init(this)
        AppLocaleManager.setApplicationLanguage(MmkvManager.decodeSettingsString("pref_language", "auto") ?: "auto")
        ThemeManager.setThemeMode(MmkvManager.decodeSettingsString("pref_ui_mode_night", "0") ?: "0")
        ThemeManager.setDynamicColorEnabled(MmkvManager.decodeSettingsBool("pref_dynamic_color", true))
        appScope.launch {
            LicenseManager.registerIfNeeded { _, _ -> licenseUpdates.value++ }
            LicenseManager.checkStatusFromServer { licenseUpdates.value++ }
        }
    }

    companion object {
        /** Counts the finished licence registrations and checks, so that the banner reads the status again. */
        val licenseUpdates = MutableStateFlow(0)
    }
}
