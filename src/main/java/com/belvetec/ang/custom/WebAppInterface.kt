package com.belvetec.ang.custom

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.belvetec.ang.license.LicenseManager
import com.tencent.mmkv.MMKV
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.util.ZipUtil
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The JavaScript Interface class for restoring backups, importing, connecting and disconnecting.
 */
class WebAppInterface(private val mContext: Context, private val webView: WebView) {

    private val TAG = "WebAppInterface"

    /**
     * A helper function to call a JavaScript function from the Java layer.
     */
    private fun callJavaScript(functionCall: String) {
        // evaluateJavascript has to run on the WebView thread, so calls from IO coroutines are
        // posted there.
        webView.post {
            webView.evaluateJavascript("javascript:$functionCall", null)
        }
    }

    /**
     * Called from JavaScript to restore configuration from the cached backup file in the app's files directory.
     */
    @JavascriptInterface
    fun restoreStaticBackup() {
        Log.d(TAG, "JavaScript called restoreStaticBackup()")
        // Each call starts an unscoped coroutine that is never cancelled and may outlive the page.
        CoroutineScope(Dispatchers.IO).launch {
            // The timestamp gives each restore its own folder, so two calls do not share files.
            val tempRestoreDir = File(mContext.cacheDir, "restore_${System.currentTimeMillis()}")
            try {
                val zipFile = File(mContext.filesDir, "backups.zip") 
                if (!zipFile.exists()) {
                    throw Exception("Cached backup file not found!")
                }
                tempRestoreDir.mkdirs()
                if (!ZipUtil.unzipToFolder(zipFile, tempRestoreDir.absolutePath)) {
                    throw Exception("Failed to unzip backup file.")
                }
                // The licence store is never restored: a backup must not carry a licence state.
                File(tempRestoreDir, LicenseManager.MMKV_ID).delete()
                // A count of zero counts as failure, so the page gets false even though unzip
                // worked.
                val restoredCount = MMKV.restoreAllFromDirectory(tempRestoreDir.absolutePath)
                if (restoredCount > 0) {
                    Log.d(TAG, "MMKV restore successful. Restored $restoredCount files.")
                    callJavaScript("onBackupRestored(true)")
                } else {
                    throw Exception("MMKV restore failed, 0 files were restored.")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error during restoreStaticBackup", e)
                callJavaScript("onBackupRestored(false)")
            } finally {
                // The temporary folder is removed whether the restore succeeded or failed.
                tempRestoreDir.deleteRecursively()
            }
        }
    }

    /**
     * Called from JavaScript to import a link, then trigger the VPN authorization flow.
     * @param link The share link to import and connect to.
     */
    @JavascriptInterface
    fun importAndStartWithLink(link: String) {
        Log.d(TAG, "JavaScript called importAndStartWithLink() with link: $link")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // --- Step 1: 导入配置 ---
                val (count, _) = AngConfigManager.importBatchConfig(link, "", true)
                // A count of zero or less stops here, before the server list is read.
                if (count <= 0) {
                    throw Exception("导入链接失败, 0 个配置被导入。")
                }
                
                // 确保在导入后有可用的配置
                val serverList = MmkvManager.decodeServerList()
                if (serverList.isEmpty()) {
                    throw Exception("导入后无法获取服务器列表。")
                }
                // The newest entry is assumed to be the one just imported, as it is taken from the
                // end of the list.
                val newGuid = serverList.last()
                if (newGuid.isNullOrEmpty()) {
                    throw Exception("无法获取新服务器的 GUID。")
                }
                
                Log.d(TAG, "Successfully imported profile with GUID: $newGuid")

                // --- Step 2: 从UI线程请求授权 ---
                // 在主线程上调用 Activity 的方法
                CoroutineScope(Dispatchers.Main).launch {
                    if (mContext is WebViewActivity) {
                        mContext.requestVpnPermission(newGuid)
                        Log.d(TAG, "Requesting VPN permission via Activity for GUID: $newGuid")
                        callJavaScript("showIntermediateState('正在请求权限...')")
                    } else {
                        val errorMsg = "Context is not WebViewActivity, cannot request permission."
                        Log.e(TAG, errorMsg)
                        callJavaScript("updateUiForState(false, '内部错误: 无法请求权限')")
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "Error during importAndStartWithLink", e)
                // Single quotes are escaped because the message goes inside a quoted JavaScript
                // string argument.
                val errorMessage = e.message?.replace("'", "\\'") ?: "未知错误"
                callJavaScript("updateUiForState(false, '操作失败: $errorMessage')")
            }
        }
    }

    /**
     * Stops the V2Ray service.
     */
    @JavascriptInterface
    fun disconnect() {
        Log.d(TAG, "JavaScript called disconnect()")
        V2RayServiceManager.stopVService(mContext)
        // The service is only asked to stop; the page just shows an in-progress state.
        callJavaScript("showIntermediateState('正在断开连接...')")
    }

    /**
     * Executes a ping command to the specified host and reports the latency to the page.
     */
    @JavascriptInterface
    fun performPing(hostname: String) {
        Log.d(TAG, "JavaScript called performPing() for host: $hostname")
        // getPingDelay switches to IO itself, so waiting here does not block the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val latencyMs = PingUtil.getPingDelay(hostname)
            val safeMessage = "已连接".replace("'", "\\'")
            // A failed ping still reports connected, with a latency of -1.
            callJavaScript("updateUiForState(true, '$safeMessage', $latencyMs)")
        }
    }
}
