/*
 * Runs SubscriptionUpdateViewModel against a loopback SubscriptionServerStub and reads the results
 * back from MmkvManager. It checks which subscriptions are updatable, which profiles land in the
 * subscription's group, and what usage is parsed from the response headers. A second fetch with a
 * base64 body checks that the group's profiles are replaced, and a separate test checks that no
 * request is made while the update setting is off.
 */
package com.belvetec.ang.vm

import android.app.Application
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.stubs.SubscriptionServerStub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update dialog's view model fetches the chosen subscriptions and imports what they serve. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionUpdateViewModelTest {
    private val vm = SubscriptionUpdateViewModel(ApplicationProvider.getApplicationContext<Application>())

    private fun update(guid: String) {
        var done = false
        // Completion arrives through the callback. The loop idles the main looper and sleeps real
        // time, for up to 15 s of wall clock, because the fetch runs off that thread.
        vm.updateSubscriptionsMore(listOf(guid)) { done = true }
        val end = System.currentTimeMillis() + 15_000
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(true, done)
    }

    /**
     * Returns the remarks of the group's servers in stored order.
     */
    private fun names(guid: String) = MmkvManager.decodeServerList(guid).map { MmkvManager.decodeServerConfig(it)?.remarks }

    @Test
    fun updateImportsTheServedLinksIntoTheGroupAndReplacesThemNextTime() {
        SubscriptionServerStub(
            "socks://dXNlcjpwYXNz@127.0.0.1:1080#stub-a\nsocks://dXNlcjpwYXNz@127.0.0.1:1081#stub-b\n",
            mapOf("subscription-userinfo" to "upload=1; download=2; total=30", "profile-title" to "Plan"),
        ).use { server ->
            val guid = MmkvManager.encodeSubscription("", SubscriptionItem(remarks = "Loop", url = server.url))
            MmkvManager.encodeSubscription("", SubscriptionItem(remarks = "Off", url = server.url, enabled = false))
            // The second subscription shares the URL but is disabled, so only the first is listed
            // as updatable.
            assertEquals(listOf(guid), vm.updatableSubscriptions.map { it.guid })
            // The update switch is turned on here. The second test leaves it unset and expects no
            // fetch.
            MmkvManager.encodeSettings("pref_update_subscription", true)

            update(guid)
            assertEquals(listOf("stub-a", "stub-b"), names(guid))
            val usage = MmkvManager.decodeSubscription(guid)!!.usageInfo!!
            // The header "upload=1; download=2; total=30" is parsed into the longs 1, 2 and 30.
            assertEquals(listOf(1L, 2L, 30L), listOf(usage.upload, usage.download, usage.total))
            // The profile-title header becomes profileTitle, and webPageUrl equals the
            // subscription URL.
            assertEquals("Plan" to server.url, usage.profileTitle to usage.webPageUrl)

            // A base64 body replaces the group's old profiles.
            server.body = Base64.encodeToString("socks://dXNlcjpwYXNz@127.0.0.1:1082#stub-c".toByteArray(), Base64.NO_WRAP)
            update(guid)
            // After the second update, stub-a and stub-b are gone and only stub-c remains.
            assertEquals(listOf("stub-c"), names(guid))
        }
    }

    @Test
    fun nothingIsFetchedWhileTheUpdateSwitchIsOff() {
        SubscriptionServerStub("socks://dXNlcjpwYXNz@127.0.0.1:1080#stub-a").use { server ->
            val guid = MmkvManager.encodeSubscription("", SubscriptionItem(remarks = "Loop", url = server.url))
            update(guid)
            // hits counts the requests the stub received, and it stays at zero.
            assertEquals(0, server.hits)
        }
    }
}
