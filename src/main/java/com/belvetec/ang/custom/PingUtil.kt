/*
 * Runs one system ping to a host on the IO dispatcher and returns the round-trip time in whole
 * milliseconds, or -1 when it fails. The output of the command is read in full before waiting for
 * it to exit. The first "time=... ms" value is then parsed.
 */
package com.belvetec.ang.custom

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 一个用于测试网络延迟的工具类。
 */
object PingUtil {

    private const val TAG = "PingUtil"

    /**
     * 测试本地到指定host的ping延迟。
     * 这是一个挂起函数，可以在协程中安全调用。
     *
     * @param host 要ping的目标主机名或IP地址。
     * @return 返回ping的延迟时间(毫秒)，如果失败则返回-1。
     */
    suspend fun getPingDelay(host: String): Long = withContext(Dispatchers.IO) {
        // 使用 /system/bin/ping 的完整路径；host 作为单独的参数传入
        val command = arrayOf("/system/bin/ping", "-c", "1", "-W", "2", host)
        // This is declared outside the try block so that finally can destroy the process even when
        // exec or the read throws.
        var process: Process? = null
        try {
            process = Runtime.getRuntime().exec(command)
            
            val reader = BufferedReader(InputStreamReader(process.getInputStream()))
            // 使用 StringBuilder 来捕获输出
            val output = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                output.append(line).append("\n")
            }

            // Waiting only after the output is drained keeps the child from blocking on a full
            // output pipe.
            val exitCode = process.waitFor()
            val result = output.toString()

            // exitCode 为 0 代表命令成功执行
            if (exitCode == 0) {
                // For example, "time=23.7 ms" captures 23.7, which toLong truncates to 23.
                val pattern = Pattern.compile("time=([\\d.]+) ms")
                val matcher = pattern.matcher(result)
                if (matcher.find()) {
                    // 无法解析延迟时取 -1
                    val pingTime = matcher.group(1)?.toFloatOrNull() ?: -1f
                    Log.d(TAG, "Ping to $host successful: ${pingTime.toLong()} ms")
                    return@withContext pingTime.toLong()
                }
            } else {
                // 如果ping失败，打印出命令的完整输出
                Log.w(TAG, "Ping to $host failed with exit code $exitCode. Output:\n$result")
            }
            
        } catch (e: Exception) {
            // 如果 exec 抛出异常，会在这里捕获到详细信息
            Log.e(TAG, "Ping command failed for host $host", e)
        } finally {
            // Destroying the process also closes its streams.
            process?.destroy()
        }
        // This is reached on a nonzero exit code, on output with no time match, or after an
        // exception.
        return@withContext -1L
    }
}
