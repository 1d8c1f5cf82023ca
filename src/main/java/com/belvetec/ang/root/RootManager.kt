package com.belvetec.ang.root

import android.content.Context

/**
 * Root access check. The result of the last request is cached, so settings only ask the device's
 * `su` again while root has not been granted.
 */
object RootManager {

    @Volatile
    private var granted = false

    /** The cached result of the last root request; false until a request succeeds. */
    fun cachedRoot(): Boolean = granted

    /**
     * Asks for root by running `id -u` through [RootShell] (that is, through `su`). Root is
     * granted only when the command succeeds and reports uid 0. Blocks; call it off the main
     * thread.
     */
    fun requestRoot(context: Context): Boolean {
        val result = RootShell.runScript(context, "root_check.sh", "id -u\n")
        granted = result.success &&
            result.output.lines().lastOrNull { it.isNotBlank() }?.trim() == "0"
        return granted
    }
}
