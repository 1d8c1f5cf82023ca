/*
 * Tracks whether this install may use the app, as a trial or a paid period, by keeping flags and
 * timestamps in a multi-process MMKV store and refreshing them from an HTTP licence server. init
 * must be called first so getUniqueId can read the Android ID. That ID is generated once and
 * persisted, and it identifies the device in both the /register POST and the /check_status GET.
 * registerIfNeeded grants a local trial even when the server cannot be reached or refuses.
 * checkStatusFromServer overwrites the stored trial and premium fields, and getLocalStatus derives
 * a status from those fields and the clock alone, which the access, banner and colour getters then
 * use.
 */
package com.belvetec.ang.license

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.tencent.mmkv.MMKV
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Управление лицензией и пробным периодом.
 * Хранит статус в MMKV, проверяет на сервере.
 */
object LicenseManager {
    const val MMKV_ID = "LICENSE"
    private const val KEY_UNIQUE_ID = "unique_id"
    private const val KEY_REGISTERED = "registered"
    /**
     * Stored as epoch milliseconds; getLocalStatus compares it with the current time, and the
     * default 0 when absent always counts as already past.
     */
    private const val KEY_TRIAL_END_MILLIS = "trial_end_millis"
    private const val KEY_LAST_CHECK_MILLIS = "last_check_millis"
    private const val KEY_IS_PREMIUM = "is_premium"
    private const val KEY_PREMIUM_UNTIL_MILLIS = "premium_until_millis"

    /**
     * TRIAL_DAYS * 24 * 60 * 60 * 1000L is 259,200,000 ms, the length of every trial granted
     * locally.
     */
    private const val TRIAL_DAYS = 3
    // The system property "ang.license.url" points the licence server elsewhere (e.g. loopback).
    private val SERVER_URL get() = System.getProperty("ang.license.url", "http://203.0.113.27:8443")

    private const val PAYMENT_CHANNEL_URL = "https://t.me/example_payment_bot"

    /**
     * The 15-second connect and read limits bound how long the IO work in registerIfNeeded and
     * checkStatusFromServer can block before the resulting IOException sends it to its fallback.
     */
    internal val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Opened lazily on first access, so MMKV itself must be initialised before any member here is
     * used; multi-process mode lets other processes of the app share the same licence data.
     */
    private val mmkv: MMKV by lazy {
        MMKV.mmkvWithID(MMKV_ID, MMKV.MULTI_PROCESS_MODE)
    }

    private var context: Context? = null

    fun init(ctx: Context) {
        // Keeping the application context means an activity passed in is not retained by this
        // singleton.
        context = ctx.applicationContext
    }

    // ========== Уникальный идентификатор устройства ==========

    fun getUniqueId(): String {
        // Once stored, the ID never changes, so the server always sees the same value for this
        // install.
        val stored = mmkv.decodeString(KEY_UNIQUE_ID)
        if (stored != null) return stored

        val ctx = context
        // If init was not called, ctx!! throws inside the try and the Android ID becomes
        // "unknown"; any other failure reading it does the same.
        val androidId = try {
            Settings.Secure.getString(ctx!!.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            "unknown"
        }

        // The first 8 characters of a random UUID make two installs on identical devices produce
        // different IDs.
        val uuid = UUID.randomUUID().toString().take(8)
        // The result is v2ray_, then the hash of androidId_model_uuid as unsigned hex (up to 8
        // digits), then _, then the same 8 UUID characters.
        val uniqueId = "v2ray_" + "${androidId}_${Build.MODEL}_${uuid}".hashCode().toUInt().toString(16) + "_" + uuid
        mmkv.encode(KEY_UNIQUE_ID, uniqueId)
        return uniqueId
    }

    // ========== Регистрация на сервере ==========

    val isRegistered: Boolean
        get() = mmkv.decodeBool(KEY_REGISTERED, false)

    /**
     * The callback receives (success, status). When already registered, it runs at once on the
     * caller's thread with the local status; otherwise it runs on Main after the IO work.
     */
    suspend fun registerIfNeeded(callback: ((Boolean, LicenseStatus?) -> Unit)? = null) {
        if (isRegistered) {
            callback?.invoke(true, getLocalStatus())
            return
        }

        withContext(Dispatchers.IO) {
            try {
                val uniqueId = getUniqueId()
                val json = JSONObject().apply {
                    put("unique_id", uniqueId)
                    put("install_time", Instant.now().toString())
                    put("device_info", JSONObject().apply {
                        put("model", Build.MODEL)
                        put("manufacturer", Build.MANUFACTURER)
                        put("android_version", Build.VERSION.RELEASE)
                        put("sdk", Build.VERSION.SDK_INT)
                    }.toString())
                }

                val body = json.toString().toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url("$SERVER_URL/register")
                    .post(body)
                    .build()

                val response = okHttpClient.newCall(request).execute()
                // A non-2xx reply, an ok=false body and an IOException, including timeouts, all
                // take the same fallback. Each marks the install registered, stores a TRIAL_DAYS
                // trial and reports success, so later calls never contact /register again.
                if (response.isSuccessful) {
                    val responseBody = response.body?.string() ?: ""
                    // A body that is not valid JSON throws JSONException, which is not an
                    // IOException, so it reaches the last catch: the callback gets false and the
                    // registered flag stays unset, allowing a retry.
                    val resp = JSONObject(responseBody)
                    if (resp.optBoolean("ok", false)) {
                        // trial_end is parsed as an ISO-8601 instant; when absent or unparseable,
                        // the trial ends TRIAL_DAYS from now.
                        val trialEndStr = resp.optString("trial_end", null)
                        val trialEndMillis = if (trialEndStr != null) {
                            try {
                                Instant.parse(trialEndStr).toEpochMilli()
                            } catch (e: Exception) {
                                System.currentTimeMillis() + TRIAL_DAYS * 24 * 60 * 60 * 1000L
                            }
                        } else {
                            System.currentTimeMillis() + TRIAL_DAYS * 24 * 60 * 60 * 1000L
                        }

                        mmkv.encode(KEY_REGISTERED, true)
                        mmkv.encode(KEY_TRIAL_END_MILLIS, trialEndMillis)
                        mmkv.encode(KEY_LAST_CHECK_MILLIS, System.currentTimeMillis())

                        // The reported status comes from the server's status and days_left,
                        // defaulting to trial and 3, and is not derived from the stored end time
                        // as getLocalStatus does.
                        val status = LicenseStatus(
                            status = resp.optString("status", "trial"),
                            daysLeft = resp.optInt("days_left", TRIAL_DAYS)
                        )
                        withContext(Dispatchers.Main) {
                            callback?.invoke(true, status)
                        }
                    } else {
                        // Сервер ответил, но ok=false — fallback
                        val trialEndMillis = System.currentTimeMillis() + TRIAL_DAYS * 24 * 60 * 60 * 1000L
                        mmkv.encode(KEY_REGISTERED, true)
                        mmkv.encode(KEY_TRIAL_END_MILLIS, trialEndMillis)
                        mmkv.encode(KEY_LAST_CHECK_MILLIS, System.currentTimeMillis())
                        withContext(Dispatchers.Main) {
                            callback?.invoke(true, LicenseStatus("trial", TRIAL_DAYS))
                        }
                    }
                } else {
                    // Сервер ответил ошибкой — fallback
                    val trialEndMillis = System.currentTimeMillis() + TRIAL_DAYS * 24 * 60 * 60 * 1000L
                    mmkv.encode(KEY_REGISTERED, true)
                    mmkv.encode(KEY_TRIAL_END_MILLIS, trialEndMillis)
                    mmkv.encode(KEY_LAST_CHECK_MILLIS, System.currentTimeMillis())
                    withContext(Dispatchers.Main) {
                        callback?.invoke(true, LicenseStatus("trial", TRIAL_DAYS))
                    }
                }
            } catch (e: IOException) {
                // Сервер недоступен — fallback
                val trialEndMillis = System.currentTimeMillis() + TRIAL_DAYS * 24 * 60 * 60 * 1000L
                mmkv.encode(KEY_REGISTERED, true)
                mmkv.encode(KEY_TRIAL_END_MILLIS, trialEndMillis)
                mmkv.encode(KEY_LAST_CHECK_MILLIS, System.currentTimeMillis())
                withContext(Dispatchers.Main) {
                    callback?.invoke(true, LicenseStatus("trial", TRIAL_DAYS))
                }
            } catch (e: Exception) {
                // Прочие ошибки
                withContext(Dispatchers.Main) {
                    callback?.invoke(false, null)
                }
            }
        }
    }

    /**
     * Проверка статуса через сервер.
     */
    suspend fun checkStatusFromServer(callback: ((LicenseStatus) -> Unit)? = null) {
        // Never touches the registered flag. Every failure path, including non-2xx replies,
        // ok=false, bad JSON and network errors, reports getLocalStatus instead of throwing.
        withContext(Dispatchers.IO) {
            try {
                val uniqueId = getUniqueId()
                val request = Request.Builder()
                    .url("$SERVER_URL/check_status?unique_id=$uniqueId")
                    .get()
                    .build()

                val response = okHttpClient.newCall(request).execute()
                if (response.isSuccessful) {
                    val responseBody = response.body?.string() ?: ""
                    val resp = JSONObject(responseBody)
                    if (resp.optBoolean("ok", false)) {
                        val status = LicenseStatus(
                            status = resp.optString("status", "unknown"),
                            daysLeft = resp.optInt("days_left", 0),
                            isPremium = resp.optBoolean("is_premium", false)
                        )

                        // Обновляем MMKV
                        val trialEndStr = resp.optString("trial_end", null)
                        // The stored trial end changes only when the reply carries a parseable
                        // trial_end; otherwise the previous value stays.
                        if (trialEndStr != null) {
                            try {
                                mmkv.encode(KEY_TRIAL_END_MILLIS, Instant.parse(trialEndStr).toEpochMilli())
                            } catch (_: Exception) { }
                        }
                        // is_premium is always overwritten, so an ok reply without it clears
                        // premium, while premium_until keeps its earlier value unless a new
                        // parseable one arrives.
                        mmkv.encode(KEY_IS_PREMIUM, status.isPremium)
                        val premiumUntilStr = resp.optString("premium_until", null)
                        if (premiumUntilStr != null) {
                            try {
                                mmkv.encode(KEY_PREMIUM_UNTIL_MILLIS, Instant.parse(premiumUntilStr).toEpochMilli())
                            } catch (_: Exception) { }
                        }

                        mmkv.encode(KEY_LAST_CHECK_MILLIS, System.currentTimeMillis())
                        withContext(Dispatchers.Main) { callback?.invoke(status) }
                    } else {
                        withContext(Dispatchers.Main) { callback?.invoke(getLocalStatus()) }
                    }
                } else {
                    withContext(Dispatchers.Main) { callback?.invoke(getLocalStatus()) }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback?.invoke(getLocalStatus()) }
            }
        }
    }

    // ========== Локальный статус (без сети) ==========

    fun getLocalStatus(): LicenseStatus {
        val now = System.currentTimeMillis()

        // Проверяем премиум
        if (mmkv.decodeBool(KEY_IS_PREMIUM, false)) {
            val premiumUntil = mmkv.decodeLong(KEY_PREMIUM_UNTIL_MILLIS, 0L)
            if (premiumUntil > now) {
                // Days left round up: 2.5 days remaining gives 2 + 1 = 3, and 1 ms remaining gives
                // 0 + 1 = 1, so a running period never reports 0.
                val daysLeft = ((premiumUntil - now) / (24 * 60 * 60 * 1000)).toInt() + 1
                return LicenseStatus("active", daysLeft, true)
            }
        }

        // Проверяем триал
        val trialEnd = mmkv.decodeLong(KEY_TRIAL_END_MILLIS, 0L)
        if (trialEnd > now) {
            val daysLeft = ((trialEnd - now) / (24 * 60 * 60 * 1000)).toInt() + 1
            return LicenseStatus("trial", daysLeft)
        }

        // Reached when no trial end is stored (default 0) or when both periods have passed.
        return LicenseStatus("expired", 0)
    }

    val isAccessGranted: Boolean
        get() {
            val status = getLocalStatus()
            // Only active and trial grant access.
            return status.status == "active" || status.status == "trial"
        }

    fun shouldShowPaymentRedirect(): Boolean = !isAccessGranted

    val bannerText: String
        get() {
            // Uses local data only. A trial with daysLeft 3 yields "Test period: 3 days", while 2
            // and 1 have their own texts.
            val status = getLocalStatus()
            return when (status.status) {
                "trial" -> when {
                    status.daysLeft > 2 -> "🟡 Test period: ${status.daysLeft} ${daysWord(status.daysLeft)}"
                    status.daysLeft == 2 -> "🟡 Trial: ${status.daysLeft} days left"
                    status.daysLeft == 1 -> "⚠️ Last day of trial!"
                    else -> "🔴 Trial expired"
                }
                "active" -> "✅ Premium active (${status.daysLeft} ${daysWord(status.daysLeft)})"
                "expired" -> "🔴 Access expired"
                "banned" -> "⛔ Access blocked"
                else -> "⚪ Status unknown"
            }
        }

    val bannerColor: Int
        get() {
            val status = getLocalStatus()
            // Colours follow the same status keys as bannerText, as ARGB ints with full alpha.
            return when (status.status) {
                "trial" -> 0xFFFFC107.toInt()   // Yellow
                "active" -> 0xFF4CAF50.toInt()  // Green
                "expired" -> 0xFFF44336.toInt()  // Red
                "banned" -> 0xFF9E9E9E.toInt()     // Gray
                else -> 0xFF757575.toInt()         // Dark gray
            }
        }

    val paymentChannelUrl: String
        get() = PAYMENT_CHANNEL_URL

    /**
     * Singular only for exactly 1; 0 and negative counts get the plural.
     */
    private fun daysWord(n: Int): String = if (n == 1) "day" else "days"
}
