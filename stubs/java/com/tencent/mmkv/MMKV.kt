// Stand-in for Tencent MMKV (com.tencent:mmkv): the real library's native part is built for
// Android devices only and cannot load here. Same API subset the app calls; each store is kept as
// one properties file (named after its id) under the root dir and rewritten on every change.
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.util.Properties

class MMKV private constructor(private val mmapId: String) {
    private val values = LinkedHashMap<String, String>()
    private val file get() = File(getRootDir(), mmapId)

    init {
        load()
    }

    private fun load() {
        values.clear()
        readStore(file)?.forEach { (k, v) -> values[k.toString()] = v.toString() }
    }

    private fun put(key: String, value: String?): Boolean = synchronized(this) {
        if (value == null) values.remove(key) else values[key] = value
        save()
    }

    private fun save(): Boolean {
        val props = Properties()
        values.forEach { (k, v) -> props[k] = v }
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.outputStream().use { props.store(it, HEADER) }
        return tmp.renameTo(file)
    }

    private fun get(key: String): String? = synchronized(this) { values[key] }

    fun encode(key: String, value: String?): Boolean = put(key, value)
    fun encode(key: String, value: Boolean): Boolean = put(key, value.toString())
    fun encode(key: String, value: Long): Boolean = put(key, value.toString())

    fun decodeString(key: String): String? = get(key)
    fun decodeString(key: String, defaultValue: String?): String? = get(key) ?: defaultValue
    fun decodeBool(key: String, defaultValue: Boolean = false): Boolean =
        get(key)?.toBooleanStrictOrNull() ?: defaultValue
    fun decodeLong(key: String, defaultValue: Long = 0L): Long = get(key)?.toLongOrNull() ?: defaultValue

    fun allKeys(): Array<String>? = synchronized(this) { values.keys.toTypedArray().takeIf { it.isNotEmpty() } }
    fun removeValueForKey(key: String) { put(key, null) }

    companion object {
        const val SINGLE_PROCESS_MODE = 1
        const val MULTI_PROCESS_MODE = 2
        private const val HEADER = "MMKV store"
        private val instances = HashMap<String, MMKV>()
        private var root: String? = null

        /** Reads a store file; null when it is missing or not a store written by this class. */
        private fun readStore(file: File): Properties? {
            if (!file.isFile) return null
            val first = file.bufferedReader().use { it.readLine() }
            if (first != "#$HEADER") return null
            return Properties().apply { file.inputStream().use { load(it) } }
        }

        @JvmStatic
        fun initialize(context: Context): String = initialize(File(context.filesDir, "mmkv").absolutePath)

        @JvmStatic
        fun initialize(rootDir: String): String = synchronized(instances) {
            File(rootDir).mkdirs()
            if (root != rootDir) {
                root = rootDir
                // Open stores now read from the new root.
                instances.values.forEach { synchronized(it) { it.load() } }
            }
            rootDir
        }

        @JvmStatic
        fun getRootDir(): String = root ?: throw IllegalStateException("You should Call MMKV.initialize() first.")

        @JvmStatic
        fun mmkvWithID(mmapID: String): MMKV = synchronized(instances) {
            getRootDir() // fails before initialize, as MMKV does
            instances.getOrPut(mmapID) { MMKV(mmapID) }
        }

        @JvmStatic
        fun mmkvWithID(mmapID: String, mode: Int): MMKV = mmkvWithID(mmapID)

        /** Copies every store file to [dstDir]; returns how many were copied. */
        @JvmStatic
        fun backupAllToDirectory(dstDir: String): Long = synchronized(instances) {
            File(dstDir).mkdirs()
            val stores = File(getRootDir()).listFiles { f -> readStore(f) != null }.orEmpty()
            stores.forEach { it.copyTo(File(dstDir, it.name), overwrite = true) }
            stores.size.toLong()
        }

        /**
         * Copies every store file found in [srcDir] into the root dir, replacing the store of the
         * same id and reloading it if open; returns how many were restored.
         */
        @JvmStatic
        fun restoreAllFromDirectory(srcDir: String): Long = synchronized(instances) {
            val stores = File(srcDir).listFiles { f -> readStore(f) != null }.orEmpty()
            stores.forEach { src ->
                src.copyTo(File(getRootDir(), src.name), overwrite = true)
                instances[src.name]?.let { synchronized(it) { it.load() } }
            }
            stores.size.toLong()
        }
    }
}
