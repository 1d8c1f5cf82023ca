/*
 * Packs every MMKV store into one zip in the cache folder and restores stores from such a zip. The
 * zip travels through a document Uri, a share callback or a WebDAV server. Every public backup or
 * restore action goes through runTask, which sets isLoading, runs the work on the IO dispatcher
 * and turns false or any exception into a failure toast. The WebDAV settings are kept as JSON
 * under one settings key and mirrored in a StateFlow, which webDavClient reads on each use.
 */
package com.belvetec.ang.vm

import android.app.Application
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.WebDavConfig
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.ZipUtil
import com.google.gson.Gson
import com.belvetec.ang.license.LicenseManager
import com.tencent.mmkv.MMKV
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Backup and restore of the app's MMKV stores as one zip: to and from a local file, WebDAV, and
 * a share of the zip; plus the WebDAV settings and the profile storage cleanup.
 */
class BackupViewModel(application: Application) : BaseViewModel(application) {
    private val app: Application get() = getApplication()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _webDavConfig = MutableStateFlow(loadWebDavConfig())
    val webDavConfig: StateFlow<WebDavConfig?> = _webDavConfig.asStateFlow()

    /** Writes every MMKV store into a zip in the cache folder; null when nothing was written. */
    fun createBackup(): File? {
        // Emptied first so that files from an earlier run don't end up in the zip, and removed
        // again in finally whatever happens.
        val dir = File(app.cacheDir, "backup_tmp").apply { deleteRecursively(); mkdirs() }
        try {
            if (MMKV.backupAllToDirectory(dir.absolutePath) <= 0) return null
            // The fixed name means each backup overwrites the last one. The zip stays in the cache
            // because callers still copy, share or upload it.
            val zip = File(app.cacheDir, BACKUP_FILE_NAME)
            return if (ZipUtil.zipFromFolder(dir.absolutePath, zip.absolutePath)) zip else null
        } finally {
            dir.deleteRecursively()
        }
    }

    /** Restores the stores from a backup zip; false when the file is no backup. */
    fun restoreBackup(zip: File): Boolean {
        val dir = File(app.cacheDir, "restore_tmp").apply { deleteRecursively(); mkdirs() }
        try {
            // The licence store is never restored: a backup must not carry a licence state.
            return ZipUtil.unzipToFolder(zip, dir.absolutePath) &&
                File(dir, LicenseManager.MMKV_ID).let { !it.exists() || it.delete() } &&
                MMKV.restoreAllFromDirectory(dir.absolutePath) > 0
        } finally {
            dir.deleteRecursively()
        }
    }

    fun backupToUri(uri: Uri) = runTask {
        val zip = createBackup() ?: return@runTask false
        // The result is true only when the provider gave a stream; a null stream counts as
        // failure.
        app.contentResolver.openOutputStream(uri)?.use { out -> zip.inputStream().use { it.copyTo(out) } } != null
    }

    fun restoreFromUri(uri: Uri) = runTask {
        val zip = File(app.cacheDir, "restore.zip")
        val copied = app.contentResolver.openInputStream(uri)?.use { input ->
            zip.outputStream().use { input.copyTo(it) }
        } != null
        // restoreBackup runs, and the temporary copy is deleted, only when the copy succeeded.
        copied && restoreBackup(zip).also { zip.delete() }
    }

    fun shareBackup(onReady: (File) -> Unit) = runTask(toastSuccess = false) {
        val zip = createBackup() ?: return@runTask false
        // onReady is called on the main thread with the cached zip, since the task body itself
        // runs on IO.
        withContext(Dispatchers.Main) { onReady(zip) }
        true
    }

    fun backupToWebDav() = runTask {
        val client = webDavClient() ?: return@runTask false
        val zip = createBackup() ?: return@runTask false
        client.upload(zip)
        true
    }

    fun restoreFromWebDav() = runTask {
        val client = webDavClient() ?: return@runTask false
        val zip = File(app.cacheDir, "restore.zip")
        // A non-success reply throws before restoreBackup runs, so the stored data is left
        // untouched.
        client.download(zip)
        restoreBackup(zip).also { zip.delete() }
    }

    fun saveWebDavConfig(config: WebDavConfig) {
        MmkvManager.encodeSettings(KEY_WEBDAV_CONFIG, Gson().toJson(config))
        _webDavConfig.value = config
    }

    /** Removes stored profiles that no server list references any more. */
    fun cleanupProfiles() {
        viewModelScope.launch {
            _isLoading.value = true
            val removed = withContext(Dispatchers.IO) { MmkvManager.removeOrphanProfiles() }
            _isLoading.value = false
            if (removed > 0) {
                toast(app.getString(R.string.toast_profile_storage_cleanup, removed))
            } else {
                toast(R.string.toast_profile_storage_cleanup_skipped)
            }
        }
    }

    /**
     * An absent or empty setting and JSON that Gson can't parse both give null, so a corrupt entry
     * simply means no WebDAV config.
     */
    private fun loadWebDavConfig(): WebDavConfig? =
        MmkvManager.decodeSettingsString(KEY_WEBDAV_CONFIG, "").takeUnless { it.isNullOrEmpty() }
            ?.let { runCatching { Gson().fromJson(it, WebDavConfig::class.java) }.getOrNull() }

    private fun webDavClient(): WebDavClient? =
        _webDavConfig.value?.takeIf { it.baseUrl.isNotEmpty() }?.let(::WebDavClient)

    /** Runs [block] off the main thread with isLoading set, then toasts its outcome. */
    private fun runTask(toastSuccess: Boolean = true, block: suspend () -> Boolean) {
        viewModelScope.launch {
            _isLoading.value = true
            // Any exception from block, HTTP and IO errors included, becomes false.
            val ok = withContext(Dispatchers.IO) { runCatching { block() }.getOrDefault(false) }
            _isLoading.value = false
            if (!ok) toast(R.string.toast_failure) else if (toastSuccess) toast(R.string.toast_success)
        }
    }

    companion object {
        const val BACKUP_FILE_NAME = "backup_ng.zip"
        const val KEY_WEBDAV_CONFIG = "pref_webdav_config"
    }
}

/** Minimal WebDAV client: MKCOL for the remote folder, PUT to upload and GET to download. */
class WebDavClient(private val config: WebDavConfig) {
    private val http = OkHttpClient.Builder().callTimeout(60, TimeUnit.SECONDS).build()
    /**
     * Example: a baseUrl of "host/dav/" and a remoteBasePath of "/a/b/" give "host/dav/a/b/". A
     * null, empty or "/" path gives "host/dav/", and fileUrl then appends backup_ng.zip.
     */
    private val folderUrl = config.baseUrl.trimEnd('/') + "/" +
        (config.remoteBasePath ?: "").trim('/').let { if (it.isEmpty()) "" else "$it/" }
    private val fileUrl = folderUrl + BackupViewModel.BACKUP_FILE_NAME

    /**
     * The MKCOL reply is closed without looking at its code, so only the PUT decides the outcome.
     */
    fun upload(file: File) {
        // An existing folder answers 405, which is fine.
        execute(request(folderUrl).method("MKCOL", null)).close()
        // check throws on a non-2xx reply, which runTask reports as failure. use closes the
        // response either way.
        execute(request(fileUrl).put(file.asRequestBody())).use { check(it.isSuccessful) { "PUT ${it.code}" } }
    }

    fun download(target: File) {
        execute(request(fileUrl).get()).use { resp ->
            if (!resp.isSuccessful) throw IOException("GET ${resp.code}")
            target.outputStream().use { out -> resp.body!!.byteStream().copyTo(out) }
        }
    }

    private fun request(url: String) = Request.Builder().url(url).apply {
        // Basic auth is sent only when a username is set; a null password is sent as an empty one.
        config.username?.let { header("Authorization", Credentials.basic(it, config.password ?: "")) }
    }

    private fun execute(builder: Request.Builder) = http.newCall(builder.build()).execute()
}
