/*
 * Runs a command with stderr merged into stdout, polling output without blocking until exit or
 * deadline, and returns the exit code plus capped UTF-8 output.
 */
package com.belvetec.ang.root

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

object RootProcessRunner {
    data class Outcome(val code: Int, val output: String)

    @Throws(IOException::class, InterruptedException::class)
    fun run(command: List<String>, timeoutMillis: Long, outputLimit: Int = 64 * 1024): Outcome {
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        var code = -1
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        try {
            while (System.nanoTime() < deadline) {
                // Reading only what available() reports keeps the loop from blocking past the
                // deadline.
                val available = process.inputStream.available()
                if (available > 0) {
                    val readCount = process.inputStream.read(buffer, 0, minOf(buffer.size, available))
                    val remaining = outputLimit - output.size()
                    // Excess bytes are read and dropped so the pipe keeps draining; with 536 bytes
                    // left, a 4096-byte read keeps 536.
                    if (readCount > 0 && remaining > 0) output.write(buffer, 0, minOf(readCount, remaining))
                }
                try {
                    code = process.exitValue()
                    // Break only once the pipe is empty, so late output is kept.
                    if (process.inputStream.available() == 0) break
                } catch (_: IllegalThreadStateException) {
                    if (available == 0) Thread.sleep(10)
                }
            }
        } finally {
            // Still -1 means the deadline passed before exit; Outcome then reports -1.
            if (code == -1) process.destroy()
            process.inputStream.close()
            process.outputStream.close()
            process.errorStream.close()
        }
        return Outcome(code, output.toString("UTF-8"))
    }
}
