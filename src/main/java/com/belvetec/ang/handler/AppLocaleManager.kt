package com.belvetec.ang.handler

import android.app.Activity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/**
 * The per-app language: the stored "pref_language" value ("auto" follows the system; other values
 * are language tags, Android's "zh-rCN" form included) applied through AppCompat.
 */
object AppLocaleManager {
    private const val PREF_LANGUAGE = "pref_language"

    /** Stores [language] and applies it to the app. */
    fun setApplicationLanguage(language: String) {
        MmkvManager.encodeSettings(PREF_LANGUAGE, language)
        AppCompatDelegate.setApplicationLocales(localesOf(language))
    }

    /** Applies the stored language when the app's current one differs (before the screen is drawn). */
    fun onActivityCreated(activity: Activity) {
        val locales = localesOf(MmkvManager.decodeSettingsString(PREF_LANGUAGE, "auto") ?: "auto")
        if (AppCompatDelegate.getApplicationLocales() != locales) {
            AppCompatDelegate.setApplicationLocales(locales)
        }
    }

    private fun localesOf(language: String): LocaleListCompat =
        if (language.isBlank() || language == "auto") LocaleListCompat.getEmptyLocaleList()
        else LocaleListCompat.forLanguageTags(language.replace("-r", "-"))
}
