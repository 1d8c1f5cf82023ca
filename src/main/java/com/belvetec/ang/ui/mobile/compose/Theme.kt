package com.belvetec.ang.ui.mobile.compose

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.belvetec.ang.handler.MmkvManager

/** Config-type label colour in the profile rows. */
val colorConfigType = Color(0xFFF97910)

/** FAB colour while the service runs; also the selection marker of a profile row. */
val colorFabActive = Color(0xFF2E7D32)

/** FAB colour while the service is stopped, dark theme. */
val colorFabInactiveDark = Color(0xFF5F6368)

/** FAB colour while the service is stopped, light theme. */
val colorFabInactiveLight = Color(0xFF9E9E9E)

/** Delay text of a successful test. */
val colorPing = Color(0xFF009966)

/** Delay text of a failed test (delay below 0). */
val colorPingRed = Color(0xFFFF0000)

/** True while AppTheme draws the dark scheme. */
val LocalDarkTheme = staticCompositionLocalOf { false }

/**
 * Theme settings at runtime. The settings screens store `pref_ui_mode_night` and
 * `pref_dynamic_color` in MMKV and then hand the new value here; AppTheme recomposes from these
 * states, so the change shows at once in every open screen.
 */
object ThemeManager {
    /** Night-mode code of `R.array.ui_mode_night_value`: "0" follows the system, "1" light, "2" dark. */
    var nightMode by mutableStateOf(MmkvManager.decodeSettingsString("pref_ui_mode_night", "0") ?: "0")
        private set

    var dynamicColor by mutableStateOf(MmkvManager.decodeSettingsBool("pref_dynamic_color", true))
        private set

    fun setThemeMode(mode: String) {
        nightMode = mode
    }

    fun setDynamicColorEnabled(enabled: Boolean) {
        dynamicColor = enabled
    }
}

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val dark = when (ThemeManager.nightMode) {
        "1" -> false
        "2" -> true
        else -> isSystemInDarkTheme()
    }
    val context = LocalContext.current
    // Dynamic colour exists from API 31 on; below that the stored flag is ignored.
    val colorScheme = when {
        ThemeManager.dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        dark -> darkColorScheme()
        else -> lightColorScheme()
    }
    CompositionLocalProvider(LocalDarkTheme provides dark) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
