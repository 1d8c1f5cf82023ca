package com.belvetec.ang.vm

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionInfoParser
import com.belvetec.ang.handler.V2RayServiceManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Updates several subscriptions at once, with the follow-up steps the update dialog switches on. */
class SubscriptionUpdateViewModel(application: Application) : BaseViewModel(application) {
    val updatableSubscriptions: List<SubscriptionCache>
        get() = updatable()

    /**
     * Fetches the subscriptions [guids] when pref_update_subscription is on; then, when
     * pref_auto_test_after_update_subscription is on, tests their profiles, removes the failed
     * ones (pref_auto_remove_invalid_after_test) and sorts each group by delay
     * (pref_auto_sort_after_test). [onUpdated] runs on the main thread at the end.
     */
    fun updateSubscriptionsMore(guids: List<String>, onUpdated: () -> Unit) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                if (MmkvManager.decodeSettingsBool(PREF_UPDATE_SUBSCRIPTION)) {
                    val ok = guids.count { updateSubscription(it) > 0 }
                    toast(getApplication<Application>().getString(R.string.title_update_subscription_result, ok, guids.size))
                }
                if (MmkvManager.decodeSettingsBool(PREF_AUTO_TEST)) guids.forEach { testGroup(it) }
            }
            onUpdated()
        }
    }

    private suspend fun testGroup(subid: String) {
        // At most pref_real_ping_concurrency tests run at a time.
        val permits = Semaphore(MmkvManager.decodeSettingsString(PREF_CONCURRENCY)?.toIntOrNull()?.coerceAtLeast(1) ?: 16)
        val delays = coroutineScope {
            MmkvManager.decodeServerList(subid).map { guid ->
                async { guid to permits.withPermit { V2RayServiceManager.testServerDelay(guid) } }
            }.awaitAll().toMap()
        }
        if (MmkvManager.decodeSettingsBool(PREF_AUTO_REMOVE_INVALID)) {
            delays.filterValues { it <= 0L }.keys.forEach(MmkvManager::removeServer)
        }
        if (MmkvManager.decodeSettingsBool(PREF_AUTO_SORT)) {
            // The group's servers take their old places in the list, in order of delay; failed last.
            val all = MmkvManager.decodeServerList()
            val group = all.filter { it in delays }
            val sorted = group.sortedBy { delays.getValue(it).let { d -> if (d <= 0L) Long.MAX_VALUE else d } }.iterator()
            MmkvManager.encodeServerList(all.map { if (it in delays) sorted.next() else it })
        }
    }

    companion object {
        private const val PREF_UPDATE_SUBSCRIPTION = "pref_update_subscription"
        private const val PREF_AUTO_TEST = "pref_auto_test_after_update_subscription"
        private const val PREF_AUTO_REMOVE_INVALID = "pref_auto_remove_invalid_after_test"
        private const val PREF_AUTO_SORT = "pref_auto_sort_after_test"
        private const val PREF_CONCURRENCY = "pref_real_ping_concurrency"

        private val http = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()

        /** Enabled subscriptions with a URL: the ones an update fetches. */
        fun updatable(): List<SubscriptionCache> =
            MmkvManager.decodeSubscriptions().filter { it.subscription.enabled && it.subscription.url.isNotBlank() }

        /**
         * Fetches the subscription [guid]'s URL, keeps the usage info of the response headers and
         * imports the body into the subscription's group. Returns the number of imported
         * profiles, or -1 when the fetch failed.
         */
        fun updateSubscription(guid: String): Int {
            val sub = MmkvManager.decodeSubscription(guid) ?: return -1
            return runCatching {
                http.newCall(Request.Builder().url(sub.url).build()).execute().use { resp ->
                    if (!resp.isSuccessful) return -1
                    val (count, _) = AngConfigManager.importBatchConfig(resp.body?.string(), guid, false)
                    sub.usageInfo = SubscriptionInfoParser.parse(
                        resp.header("subscription-userinfo"),
                        resp.header("profile-title"),
                        resp.header("support-url"),
                        resp.header("profile-web-page-url"),
                    )?.let { SubscriptionInfoParser.withWebPageFallback(it, sub.url) }
                    sub.lastUpdated = System.currentTimeMillis()
                    MmkvManager.encodeSubscription(guid, sub)
                    count
                }
            }.getOrDefault(-1)
        }
    }
}
