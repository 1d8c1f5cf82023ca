package com.belvetec.ang.ui.mobile

import android.content.Context
import com.belvetec.ang.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** A file in the asset directory; [url] is where it is fetched from, null for one put there otherwise. */
data class UserAsset(val remarks: String, val file: File, val url: String?)

/**
 * The user's asset files (geo files and the ones added from a URL): the files live in
 * [assetDir], their order and source URLs in an index file beside it.
 */
object UserAssetStore {
    /** The geo files the download action fetches, from [geoBaseUrl]. */
    private val GEO_FILES = listOf("geoip.dat", "geosite.dat")

    /** The geo files' source; the system property `ang.geo.url` points it elsewhere (e.g. loopback). */
    private val geoBaseUrl: String
        get() = System.getProperty("ang.geo.url")
            ?: "https://code.example/vpnapp/geo/latest"

    private val client by lazy { OkHttpClient() }
    private val _assets = MutableStateFlow<List<UserAsset>>(emptyList())
    private var loaded = false

    fun assetDir(context: Context): File = File(context.filesDir, "assets").apply { mkdirs() }

    private fun indexFile(context: Context) = File(context.filesDir, "user_assets.json")

    /** The assets in their stored order, then files found in the directory that the index lacks. */
    fun assets(context: Context): StateFlow<List<UserAsset>> {
        if (!loaded) reload(context)
        return _assets
    }

    fun reload(context: Context) {
        val dir = assetDir(context)
        val index = indexFile(context).takeIf { it.exists() }?.let { JSONArray(it.readText()) } ?: JSONArray()
        val listed = (0 until index.length()).map { i ->
            val entry = index.getJSONObject(i)
            val name = entry.getString("remarks")
            UserAsset(name, File(dir, name), entry.optString("url").ifEmpty { null })
        }
        val found = dir.listFiles().orEmpty().filter { file -> file.isFile && listed.none { it.file == file } }
            .sortedBy { it.name }.map { UserAsset(it.name, it, null) }
        _assets.value = listed + found
        loaded = true
    }

    private fun store(context: Context, list: List<UserAsset>) {
        val index = JSONArray()
        list.forEach { index.put(JSONObject().put("remarks", it.remarks).put("url", it.url.orEmpty())) }
        indexFile(context).writeText(index.toString())
        _assets.value = list
    }

    fun remove(context: Context, index: Int) {
        val list = assets(context).value
        val asset = list.getOrNull(index) ?: return
        asset.file.delete()
        store(context, list - asset)
    }

    fun move(context: Context, from: Int, to: Int) {
        val list = assets(context).value.toMutableList()
        if (from !in list.indices || to !in list.indices) return
        list.add(to, list.removeAt(from))
        store(context, list)
    }

    /**
     * Downloads [url] as the asset [remarks]; replaces [previous] (the asset being edited) or
     * an asset of the same name, else goes to the end. False when the download fails.
     */
    suspend fun add(context: Context, previous: UserAsset?, remarks: String, url: String): Boolean {
        val asset = UserAsset(remarks, File(assetDir(context), remarks), url)
        if (!withContext(Dispatchers.IO) { download(url, asset.file) }) return false
        val list = assets(context).value.toMutableList()
        val at = list.indexOfFirst { it == previous || it.remarks == remarks }
        if (previous != null && previous.file != asset.file) previous.file.delete()
        list.removeAll { it == previous || it.remarks == remarks }
        list.add(if (at < 0) list.size else at.coerceAtMost(list.size), asset)
        store(context, list)
        return true
    }

    /** Fetches the geo files and every asset that has a URL; returns the message to show. */
    suspend fun downloadAll(context: Context): String {
        val dir = assetDir(context)
        val sources = GEO_FILES.map { "$geoBaseUrl/$it" to File(dir, it) } +
            assets(context).value.filter { it.url != null && it.file.name !in GEO_FILES }.map { it.url!! to it.file }
        val count = withContext(Dispatchers.IO) { sources.count { (url, file) -> download(url, file) } }
        reload(context)
        return context.resources.getQuantityString(R.plurals.title_update_asset_count, count, count)
    }

    /** Writes [url]'s body to [target] through a temporary file, so a failed fetch keeps the old one. */
    private fun download(url: String, target: File): Boolean = runCatching {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return false
            val tmp = File(target.parentFile, target.name + ".tmp")
            response.body!!.byteStream().use { input -> tmp.outputStream().use { input.copyTo(it) } }
            tmp.renameTo(target)
        }
    }.getOrDefault(false)
}
