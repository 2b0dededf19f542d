/*
 * Holds one listed file's name, path, flag, times and size as a value.
 */
package com.lorvetor.finder.models

data class FileEntry(
    val name: String,
    val path: String,
    val flag: Boolean,
    val modified: Long,
    val taken: Long,
    val size: Long
)
