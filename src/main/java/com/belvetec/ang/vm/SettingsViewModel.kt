package com.belvetec.ang.vm

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.root.RootManager
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings screen logic shared by the phone and TV screens: the loading state while root is
 * requested, the observatory validators and the screens the settings open.
 */
class SettingsViewModel(application: Application) : BaseViewModel(application) {

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _systemVpnSettingsAvailable = MutableStateFlow(false)
    val systemVpnSettingsAvailable: StateFlow<Boolean> = _systemVpnSettingsAvailable.asStateFlow()

    init {
        refreshSystemVpnSettingsAvailability()
    }

    /** True when some activity on the device handles the system VPN settings intent. */
    fun refreshSystemVpnSettingsAvailability() {
        val app = getApplication<Application>()
        _systemVpnSettingsAvailable.value =
            Intent(Settings.ACTION_VPN_SETTINGS).resolveActivity(app.packageManager) != null
    }

    fun openSystemVpnSettings(activity: Activity) {
        try {
            activity.startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
        } catch (e: ActivityNotFoundException) {
            _systemVpnSettingsAvailable.value = false
            toast(R.string.toast_system_vpn_settings_unavailable)
        }
    }

    /** Opens the page that explains the proxy modes. */
    fun openModeHelp(activity: Activity) {
        Utils.openUri(activity, MODE_HELP_URL)
    }

    /**
     * Returns the duration to store, or null (after a toast) when [value] is no duration such as
     * "30s", "3m" or "1h30m".
     */
    fun validateObservatoryDuration(value: String): String? {
        val duration = value.trim()
        if (DURATION.matches(duration)) return duration
        toast(R.string.toast_invalid_observatory_duration)
        return null
    }

    /** Returns the sampling count to store, or null (after a toast) unless it is a positive number. */
    fun validateObservatorySampling(value: String): String? {
        val count = value.trim().toIntOrNull()
        if (count != null && count > 0) return count.toString()
        toast(R.string.toast_invalid_observatory_sampling)
        return null
    }

    /**
     * Asks for root through the device's `su` and runs [onGranted] on the main thread only when
     * it is granted; a refusal shows a toast.
     */
    fun checkAndRequestRoot(onGranted: () -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            val granted = withContext(Dispatchers.IO) {
                RootManager.requestRoot(getApplication())
            }
            _isLoading.value = false
            if (granted) onGranted() else toast(R.string.toast_root_required)
        }
    }

    private companion object {
        const val MODE_HELP_URL = "https://code.example/vpnapp/wiki/Mode"
        val DURATION = Regex("""(\d+(\.\d+)?(ns|us|µs|ms|s|m|h))+""")
    }
}
