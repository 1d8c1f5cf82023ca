package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.util.Utils
import java.net.URI
import java.net.URLDecoder
import java.util.Locale

/**
 * Parses subscription usage info, profile title and provider links.
 *
 * Every value is sanitised so a hostile feed can neither crash the parser
 * nor smuggle an unsafe URL through.
 */
object SubscriptionInfoParser {

    /**
     * Accepted link schemes. Anything else is rejected.
     */
    private val SAFE_SCHEMES = setOf("http", "https", "tg")

    private val TELEGRAM_HOSTS = setOf("t.me", "telegram.me", "telegram.dog", "telegram.org")

    private const val MAX_TITLE_LENGTH = 100
    private const val MAX_URL_LENGTH = 2048

    /** Values ≥ 10^11 are treated as epoch milliseconds. */
    private const val MILLIS_THRESHOLD = 100_000_000_000L

    fun parse(
        userInfo: String?,
        profileTitle: String?,
        supportUrl: String?,
        webPageUrl: String?,
        decodeBase64: (String) -> String = Utils::decode
    ): SubscriptionUsageInfo? {
        val fields = parseUserInfoFields(userInfo)
        val title = decodeTitle(profileTitle, decodeBase64)
        val support = sanitizeLink(supportUrl)
        val webPage = sanitizeLink(webPageUrl)

        // Returns null only when nothing usable was found. Otherwise, missing counters default to
        // 0.
        if (fields == null && title == null && support == null && webPage == null) return null

        return SubscriptionUsageInfo(
            upload = fields?.get("upload") ?: 0L,
            download = fields?.get("download") ?: 0L,
            total = fields?.get("total") ?: 0L,
            expire = normalizeExpire(fields?.get("expire") ?: 0L),
            profileTitle = title,
            supportUrl = support,
            webPageUrl = webPage
        )
    }

    /**
     * Falls back to the subscription URL when no web page link is present.
     */
    fun withWebPageFallback(info: SubscriptionUsageInfo, subscriptionUrl: String): SubscriptionUsageInfo {
        if (info.webPageUrl != null) return info
        // The fallback is sanitised too, so webPageUrl can remain null.
        return info.copy(webPageUrl = sanitizeLink(subscriptionUrl))
    }

    /** URL scheme allowlist. Returns null for anything that is not navigable. */
    fun sanitizeLink(raw: String?): String? {
        val url = raw?.trim().orEmpty()
        if (url.isEmpty() || url.length > MAX_URL_LENGTH) return null
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        if (scheme !in SAFE_SCHEMES) return null
        // tg:// deep links have no host; require one for web URLs.
        if (scheme != "tg" && uri.host.isNullOrEmpty()) return null
        // Returns the trimmed input as given, not a normalised form of the URI.
        return url
    }

    /** Whether the link points to Telegram (tg scheme or a Telegram host). */
    fun isTelegramLink(url: String?): Boolean {
        val uri = runCatching { URI(url?.trim().orEmpty()) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        if (scheme == "tg") return true
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        return host in TELEGRAM_HOSTS
    }

    private fun parseUserInfoFields(header: String?): Map<String, Long>? {
        if (header.isNullOrBlank()) return null
        val result = HashMap<String, Long>()
        header.split(';').forEach { pair ->
            val eq = pair.indexOf('=')
            // Skips pairs with no '=' or an empty key before it, such as "=5".
            if (eq <= 0) return@forEach
            val key = pair.substring(0, eq).trim().lowercase(Locale.ROOT)
            val value = pair.substring(eq + 1).trim()
            // Integers are tried first. Decimal or exponent forms fall back to Double and are
            // truncated, so "1.5E9" becomes 1500000000. NaN and infinity are dropped.
            val parsed = value.toLongOrNull()
                ?: value.toDoubleOrNull()?.takeIf { it.isFinite() }?.toLong()
            // Negative counters are clamped to 0. A repeated key keeps the last value.
            if (parsed != null) result[key] = parsed.coerceAtLeast(0L)
        }
        // An empty map becomes null so parse can tell that no counters were present.
        return result.ifEmpty { null }
    }

    /**
     * Treats expiry as seconds; 1700000000000 (milliseconds) becomes 1700000000, while 1700000000
     * stays unchanged.
     */
    private fun normalizeExpire(value: Long): Long =
        if (value >= MILLIS_THRESHOLD) value / 1000L else value

    private fun decodeTitle(
        raw: String?,
        decodeBase64: (String) -> String
    ): String? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        val decoded = when {
            value.startsWith(BASE64_PREFIX, ignoreCase = true) ->
                decodeBase64(value.substring(BASE64_PREFIX.length).trim())
            // URLDecoder throws on a malformed escape such as "%zz", and then the raw title is
            // kept. Note that '+' decodes to a space.
            value.contains('%') -> runCatching {
                URLDecoder.decode(value, "UTF-8")
            }.getOrDefault(value)
            else -> value
        }
        // Trims again after decoding and cuts to 100 characters. A title that is blank after
        // decoding yields null.
        return decoded.trim()
            .take(MAX_TITLE_LENGTH)
            .ifEmpty { null }
    }

    private const val BASE64_PREFIX = "base64:"
}
