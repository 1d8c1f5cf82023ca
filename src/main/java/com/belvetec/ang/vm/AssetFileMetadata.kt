/*
 * Holds a length and last-modified value. As a data class, instances compare equal when both
 * values match.
 */
package com.belvetec.ang.vm

data class AssetFileMetadata(
    val length: Long,
    val lastModified: Long
)
