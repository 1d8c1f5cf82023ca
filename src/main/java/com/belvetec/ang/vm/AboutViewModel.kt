/*
 * Builds display text for a version line and an application id, and opens fixed web addresses
 * through Utils.openUri with the caller's Context. None of the open methods check whether a
 * handler exists. They depend on Utils for that.
 */
package com.belvetec.ang.vm

import android.app.Application
import android.content.Context
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.util.Utils

class AboutViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Lazy, so the native library version is only read on first access, once per view model
     * instance.
     */
    val versionText: String by lazy {
        "v2.4.5 (${CoreNativeManager.getLibVersion()})"
    }

    val appIdText = BuildConfig.APPLICATION_ID

    fun openSourceCodeUrl(context: Context) {
        Utils.openUri(context,"https://code.example/vpnapp")
    }

    fun openIssuesUrl(context: Context) {
        Utils.openUri(context,"https://code.example/vpnapp/issues")
    }
    fun openTelegramChannelUrl(context: Context) {
        Utils.openUri(context,"https://chat.example/vpnapp_channel")
    }

    fun openPrivacyPolicyUrl(context: Context) {
        Utils.openUri(context,"https://code.example/vpnapp/privacy.md")
    }

}
