package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.vm.toUiModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionInfoParserTest {
    @Test
    fun userInfoCountersAreReadLeniently() {
        val info = SubscriptionInfoParser.parse(
            "Upload=1.5E3; download=-5; total=100; =7; junk; total=200; expire=1700000000000", null, null, null
        )!!
        assertEquals(SubscriptionUsageInfo(upload = 1500, download = 0, total = 200, expire = 1700000000), info)
        assertEquals(1700000000L, SubscriptionInfoParser.parse("expire=1700000000", null, null, null)!!.expire)
    }

    @Test
    fun nothingUsableGivesNull() {
        assertNull(SubscriptionInfoParser.parse("junk;=1;upload=NaN", "  ", "javascript:alert(1)", "https:///nohost"))
    }

    @Test
    fun titleIsDecodedTrimmedAndCut() {
        fun title(raw: String) = SubscriptionInfoParser.parse(null, raw, null, null)?.profileTitle
        assertEquals("My Plan", title("base64:TXkgUGxhbg=="))
        assertEquals("My Plan", title("My%20Plan"))
        assertEquals("bad%zz", title("bad%zz"))
        assertEquals(100, title("x".repeat(150))!!.length)
        assertNull(title("base64:ICAg"))
    }

    @Test
    fun onlySafeLinksPassAndTheWebPageFallsBackToTheSubscriptionUrl() {
        assertEquals("tg://resolve?domain=x", SubscriptionInfoParser.sanitizeLink(" tg://resolve?domain=x "))
        assertNull(SubscriptionInfoParser.sanitizeLink("ftp://host/file"))
        assertNull(SubscriptionInfoParser.sanitizeLink("https://" + "a".repeat(2048)))
        val info = SubscriptionInfoParser.parse(null, null, "https://t.me/help", null)!!
        assertEquals("https://t.me/help", info.supportUrl)
        assertEquals("https://sub.example/x", SubscriptionInfoParser.withWebPageFallback(info, "https://sub.example/x").webPageUrl)
        assertNull(SubscriptionInfoParser.withWebPageFallback(info, "javascript:1").webPageUrl)
    }

    @Test
    fun uiModelComputesUsageShareExpiryAndWarning() {
        val ui = SubscriptionUsageInfo(upload = 40, download = 50, total = 100, expire = 1000).toUiModel(nowMillis = 2_000_000)
        assertEquals(0.9f, ui.trafficFraction)
        assertEquals(true, ui.trafficLow)
        assertEquals(1_000_000L to true, ui.expireMillis to ui.expired)
        val open = SubscriptionUsageInfo(upload = 5).toUiModel()
        assertEquals(listOf(null, null, false, false), listOf(open.trafficFraction, open.expireMillis, open.expired, open.trafficLow))
    }
}
