package com.belvetec.ang.custom

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity

import com.belvetec.ang.BuildConfig
import com.belvetec.ang.R
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.vm.MainViewModel

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

class WebViewActivity : AppCompatActivity() {

    companion object {
        // The system property "ang.web.url" points the service site elsewhere (e.g. loopback).
        private val BASE_URL get() = System.getProperty("ang.web.url", "https://service.example")
        private const val ERROR_PAGE_URL = "file:///android_asset/error_page.html"
    }

    private lateinit var webView: WebView
    private val mainViewModel: MainViewModel by viewModels()
    private var isPageLoaded = false
    private var pendingGuid: String? = null // To temporarily store a server GUID while waiting for permission.

    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                Log.d("WebViewActivity", "VPN Permission GRANTED. Starting service...")
                // If there's a pending GUID, it means a service request was waiting for permission.
                pendingGuid?.let {
                    V2RayServiceManager.startVService(this, it)
                    // After starting, we set the intermediate state immediately.
                    callJavaScript("showIntermediateState('权限已获取，正在启动服务...')")
                }
            } else {
                Log.w("WebViewActivity", "VPN Permission DENIED.")
                // Inform the user that the action cannot proceed.
                callJavaScript("updateUiForState(false, 'VPN权限被拒绝')")
            }
            pendingGuid = null // Clear the pending GUID
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        webView = findViewById<WebView>(R.id.webView)!!

        setupWebView()
        setupViewModelObserver()
        setupBackPressedHandler()

        webView.loadUrl(BASE_URL)
        preCacheBackupFile()
    }

    private fun setupBackPressedHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val backForwardList = webView.copyBackForwardList()
                val currentItem = backForwardList.currentItem
                if (currentItem?.url == ERROR_PAGE_URL) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    return
                }
                if (webView.canGoBack()) {
                    val historyItem = backForwardList.getItemAtIndex(backForwardList.currentIndex - 1)
                    if (historyItem?.url == ERROR_PAGE_URL) {
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        return
                    }
                    webView.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    /**
     * Requests VPN permission from the user. If already granted, it starts the VPN service.
     */
    fun requestVpnPermission(guid: String) {
        val intent = VpnService.prepare(this)
        if (intent != null) {
            // If intent is not null, we need to request permission.
            Log.d("WebViewActivity", "Requesting VPN permission from user...")
            pendingGuid = guid // Store the GUID to use after permission is granted.
            callJavaScript("showIntermediateState('需要VPN权限...')")
            vpnPermissionLauncher.launch(intent)
        } else {
            // If intent is null, permission is already granted. Proceed directly.
            Log.d("WebViewActivity", "VPN permission already granted. Starting service...")
            callJavaScript("showIntermediateState('正在启动服务...')")
            V2RayServiceManager.startVService(this, guid)
        }
    }

    private fun setupWebView() {
        webView.settings.javaScriptEnabled = true
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG) // 调试版可以在chrome://inspect/#devices查看
        webView.clearCache(true)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (url == ERROR_PAGE_URL) {
                    Log.d("WebViewActivity", "Error page finished loading.")
                    isPageLoaded = false
                    return
                }
                Log.d("WebViewActivity", "Page finished loading: $url")
                isPageLoaded = true

                // Push the current state from the ViewModel so the page shows it correctly on first load.
                val isVpnRunning = mainViewModel.isRunning.value ?: false
                updateWebViewState(isVpnRunning)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return super.shouldOverrideUrlLoading(view, request)
                val url = uri.toString()
                if (isBaseOrigin(uri) || url == ERROR_PAGE_URL) {
                    view?.loadUrl(url)
                } else {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                        Log.w("WebViewActivity", "Failed to open external URL: $url", e)
                    }
                }
                return true
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (request?.isForMainFrame == true) {
                    Log.e("WebViewActivity", "Main frame load failed: ${error?.errorCode} ${error?.description}")
                    view?.loadUrl(ERROR_PAGE_URL)
                }
            }
        }
        // Expose the bridge object to JavaScript under the name "AndroidBridge"
        webView.addJavascriptInterface(WebAppInterface(this, webView), "AndroidBridge")
}

    private fun isBaseOrigin(uri: Uri): Boolean {
        val base = Uri.parse(BASE_URL)
        return base.scheme.equals(uri.scheme, ignoreCase = true) &&
            base.host.equals(uri.host, ignoreCase = true) &&
            base.port == uri.port
    }

    /**
     * Observes the ViewModel's isRunning LiveData.
     * Whenever the VPN state changes, the page is updated accordingly.
     */
    private fun setupViewModelObserver() {
        mainViewModel.isRunning.observe(this) { isRunning ->
            Log.d("WebViewActivity", "ViewModel state updated via LiveData: isRunning = $isRunning")
            // Only call the JS function when the page is ready to avoid errors.
            if (isPageLoaded) {
                updateWebViewState(isRunning)
            }
        }
        // Tell ViewModel to start listening for broadcasts
        mainViewModel.startListenBroadcast()
    }

    /**
     * According to the passed isRunning Boolean value, call different JavaScript functions to update the UI.
     */
    private fun updateWebViewState(isRunning: Boolean) {
        if (isRunning) {
            callJavaScript("onVpnConnected()")
        } else {
            callJavaScript("updateUiForState(false, '${"准备就绪".replace("'", "\\'")}')")
        }
    }

    /**
     * A unified method for calling JavaScript.
     */
    private fun callJavaScript(script: String) {

        webView.post {
            webView.evaluateJavascript("javascript:${script}", null)
        }
    }

    private fun preCacheBackupFile() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val client = OkHttpClient()
                val request = Request.Builder().url("$BASE_URL/conf").build()
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val file = File(filesDir, "backups.zip")
                    file.writeBytes(response.body!!.bytes())
                    Log.d("WebViewActivity", "Backup file pre-cached successfully.")
                } else {
                    response.close()
                    throw IOException("Download failed: ${response.code}")
                }
            } catch (e: Exception) {
                Log.e("WebViewActivity", "Failed to pre-cache backup file", e)
            }
        }
    }

}
