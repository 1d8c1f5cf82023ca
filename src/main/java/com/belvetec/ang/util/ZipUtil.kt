/*
 * Writes the top-level files of a folder into one flat zip, and extracts a zip into a folder. Both
 * catch any failure, log it under the tag ZipUtil and return false, so callers only ever see a
 * Boolean.
 */
package com.belvetec.ang.util

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object ZipUtil {
    /** Zips the files directly inside [folderPath] into [outputZipFilePath]. */
    fun zipFromFolder(folderPath: String, outputZipFilePath: String): Boolean = runCatching {
        // Subfolders are skipped. A missing folder gives null, which orEmpty turns into an empty
        // array, so the call returns false before any zip is created.
        val files = File(folderPath).listFiles { f -> f.isFile }.orEmpty()
        if (files.isEmpty()) return false
        ZipOutputStream(File(outputZipFilePath).outputStream()).use { zip ->
            files.forEach { file ->
                zip.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        true
    }.getOrElse {
        LogUtil.e("ZipUtil", "zip failed", it)
        false
    }

    /** Extracts [zipFile] into [destDirectory]; false when it is no zip or holds no entry. */
    fun unzipToFolder(zipFile: File, destDirectory: String): Boolean = runCatching {
        val dest = File(destDirectory).canonicalFile
        var count = 0
        ZipInputStream(zipFile.inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val out = File(dest, entry.name).canonicalFile
                // Entries whose canonical path lands outside dest, such as names with '..', are
                // skipped and not counted. So is an entry that resolves to dest itself.
                if (!out.path.startsWith(dest.path + File.separator)) continue
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { zip.copyTo(it) }
                    count++
                }
            }
        }
        // A zip whose entries were all skipped, or were all folders, counts as a failed
        // extraction.
        count > 0
    }.getOrElse {
        LogUtil.e("ZipUtil", "unzip failed", it)
        false
    }
}
