package com.belvetec.ang.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID

object Utils {
    /** Decodes base64 (standard or URL-safe, padding optional) to UTF-8; "" when it is not base64. */
    fun decode(text: String): String {
        val s = text.trim().replace("\r", "").replace("\n", "")
        if (s.isEmpty()) return ""
        for (flags in intArrayOf(Base64.NO_WRAP, Base64.NO_WRAP or Base64.URL_SAFE)) {
            val bytes = runCatching { Base64.decode(s, flags) }.getOrNull() ?: continue
            return String(bytes, Charsets.UTF_8)
        }
        return ""
    }

    fun encode(text: String): String = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** Percent-decodes [text]; a '+' stays a '+' (base64 keys in links carry it unescaped). */
    fun urlDecode(text: String): String =
        runCatching { URLDecoder.decode(text.replace("+", "%2B"), "UTF-8") }.getOrDefault(text)

    fun urlEncode(text: String): String = URLEncoder.encode(text, "UTF-8").replace("+", "%20")

    /** A new guid: a random UUID without dashes. */
    fun getUuid(): String = UUID.randomUUID().toString().replace("-", "")

    fun getUri(file: File): Uri = Uri.fromFile(file)

    /** Opens [uri] in the app that handles it (the browser for web links). */
    fun openUri(context: Context, uri: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
