package com.belvetec.ang.root

import android.content.Context
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.util.LogUtil
import java.io.File

/**
 * Low-level shell runner for one-shot root-helper commands.
 */
object RootShell {

    data class Result(val code: Int, val output: String) {
        val success: Boolean get() = code == 0
    }

    /**
     * Writes [script] to a private helper script readable and writable only by
     * the owner and invokes it via `sh <path>` as root.
     */
    fun runScript(context: Context, name: String, script: String): Result {
        val cacheDir = File(context.filesDir, "sys_cache")
        cacheDir.mkdirs()
        val file = File(cacheDir, name)
        file.writeText(script)
        // Clears read and write for everyone, then grants them back to the owner only.
        file.setReadable(false, false)
        file.setReadable(true, true)
        file.setWritable(false, false)
        file.setWritable(true, true)
        val scriptPath = file.absolutePath
        // Bound the script's runtime below the su call's own timeout.
        return exec("timeout -s TERM -k 2 25 sh '${scriptPath.replace("'", "'\\''")}'")
    }

    private fun exec(command: String, timeoutSeconds: Long = 30): Result {
        return try {
            val outcome = RootProcessRunner.run(
                command = listOf("su", "-c", command),
                timeoutMillis = timeoutSeconds * 1000
            )
            Result(outcome.code, outcome.output).also {
                if (!it.success) {
                    LogUtil.w(
                        BuildConfig.APPLICATION_ID,
                        "RootShell: root command exited ${it.code}: ${it.output.trim()}"
                    )
                }
            }
        } catch (e: Exception) {
            // Restore the interrupt flag so callers still observe the interruption.
            if (e is InterruptedException) Thread.currentThread().interrupt()
            LogUtil.e(BuildConfig.APPLICATION_ID, "RootShell: root command failed", e)
            // Code -1 marks a launch failure or timeout and is never success; the output carries
            // only the exception class name.
            Result(-1, e.javaClass.simpleName)
        }
    }
}
