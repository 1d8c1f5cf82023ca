package com.belvetec.ang.vm

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.main.SubscriptionInfoUiModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The subscription list: edit, enable, remove, reorder and update subscriptions. */
class SubscriptionsViewModel(application: Application) : BaseViewModel(application) {
    private val _subscriptions = MutableStateFlow(MmkvManager.decodeSubscriptions())
    val subscriptions: StateFlow<List<SubscriptionCache>> = _subscriptions.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    fun reload() {
        _subscriptions.value = MmkvManager.decodeSubscriptions()
    }

    /** Stores [subscription] under [guid], or under a new guid when [guid] is blank. */
    fun update(guid: String, subscription: SubscriptionItem) {
        MmkvManager.encodeSubscription(guid, subscription)
        reload()
    }

    /** Removes the subscription and the profiles of its group. */
    fun remove(guid: String) {
        MmkvManager.removeSubscription(guid)
        reload()
    }

    fun move(from: Int, to: Int) {
        val list = _subscriptions.value.toMutableList()
        if (from !in list.indices || to !in list.indices) return
        list.add(to, list.removeAt(from))
        _subscriptions.value = list
        MmkvManager.encodeSubsList(list.map { it.guid })
    }

    fun updateSubscription(guid: String) = updateSubscriptions(listOf(guid))

    fun updateAll() = updateSubscriptions(SubscriptionUpdateViewModel.updatable().map { it.guid })

    private fun updateSubscriptions(guids: List<String>) {
        if (guids.isEmpty()) {
            toast(R.string.title_update_subscription_no_subscription)
            return
        }
        viewModelScope.launch {
            _isLoading.value = true
            val ok = withContext(Dispatchers.IO) { guids.count { SubscriptionUpdateViewModel.updateSubscription(it) > 0 } }
            _isLoading.value = false
            reload()
            toast(if (ok == guids.size) R.string.import_subscription_success else R.string.import_subscription_failure)
        }
    }
}

/** The usage info as shown on a subscription row; [nowMillis] decides whether it has expired. */
fun SubscriptionUsageInfo.toUiModel(nowMillis: Long = System.currentTimeMillis()): SubscriptionInfoUiModel {
    val used = upload + download
    val expireMillis = if (expire > 0L) expire * 1000L else null
    return SubscriptionInfoUiModel(
        title = profileTitle,
        usedBytes = used,
        totalBytes = total,
        trafficFraction = if (total > 0L) (used.toDouble() / total).coerceIn(0.0, 1.0).toFloat() else null,
        expireMillis = expireMillis,
        expired = expireMillis != null && expireMillis <= nowMillis,
        supportUrl = supportUrl,
        webPageUrl = webPageUrl,
    )
}
