package com.belvetec.ang.core

import android.content.Context
import java.io.File
import libcore.CoreEngine

/**
 * Bridge to the native proxy core: its version, its environment, start/stop with a JSON config
 * and the delay test.
 */
object CoreNativeManager {
    fun getLibVersion(): String = CoreEngine.version()

    /** Points the core at the app's asset files (geo data). */
    fun initCoreEnv(context: Context) {
        CoreEngine.initEnv(File(context.filesDir, "assets").absolutePath)
    }

    /** Starts the core with [config]; [tunFd] is the VPN interface's descriptor, -1 without one. */
    fun startCore(config: String, tunFd: Int): Boolean = CoreEngine.start(config, tunFd)

    fun stopCore() = CoreEngine.stop()

    fun isRunning(): Boolean = CoreEngine.isRunning()

    /** The delay to [host]:[port] in milliseconds, -1 when it cannot be reached. */
    fun measureDelay(host: String, port: Int, timeoutMillis: Int = 5000): Long =
        CoreEngine.measureDelay(host, port, timeoutMillis)

    /** The time in milliseconds for a request to [url] through the running core, -1 when it fails. */
    fun measureUrlDelay(url: String, timeoutMillis: Int = 5000): Long = CoreEngine.measureUrlDelay(url, timeoutMillis)
}
