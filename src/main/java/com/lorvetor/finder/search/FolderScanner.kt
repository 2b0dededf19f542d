package com.lorvetor.finder.search

import android.content.Context
import android.os.Environment
import com.lorvetor.finder.extensions.AppSettings
import com.lorvetor.finder.util.StorageKt.isAppFolder
import com.lorvetor.finder.models.FileEntry
import java.io.File
import java.util.Locale

class FolderScanner(context: Context) {
    private val context: Context
    private var cancelled: Boolean = false

    init {
        this.context = context
    }

    /**
     * Keys are lowercased parent paths, so folders differing only in case share one group;
     * LinkedHashMap keeps first-seen order. Once cancelled, the map built so far is returned.
     */
    private fun groupByFolder(dirs: ArrayList<FileEntry>): HashMap<String, ArrayList<FileEntry>> {
        val grouped = LinkedHashMap<String, ArrayList<FileEntry>>()
        for (medium in dirs) {
            if (cancelled) break
            val parentDirEntry = File(medium.path).parent
            // Entries without a parent, such as the root itself, belong to no group and are
            // dropped.
            if (parentDirEntry != null) {
                val parentDir = parentDirEntry.lowercase(Locale.getDefault())
                if (grouped.containsKey(parentDir)) {
                    grouped[parentDir]!!.add(medium)
                } else {
                    val entries = arrayListOf(medium)
                    grouped[parentDir] = entries
                }
            }
        }
        return grouped
    }

    /**
     * Walks upward and stops once the parent is "/" or missing, so the root is tested only when
     * the walk starts there.
     */
    private fun hasExcludedAncestor(dir: File): Boolean {
        var curFile = dir
        while (true) {
            if (isAppFolder(curFile)) {
                return true
            }
            curFile = curFile.parentFile ?: return false
            if (curFile.absolutePath == "/") return false
        }
    }

    private fun matchesFilters(
        path: String,
        includeStrings: Set<String>,
        excludeStrings: Set<String>
    ): Boolean {
        // An exclude prefix wins over any include prefix, and an empty include set matches
        // nothing.
        return !excludeStrings.any { path.startsWith(it) } &&
                includeStrings.any { path.startsWith(it) }
    }

    // Returns true when the folder stays in the results
    private fun shouldSkipPath(
        targetPath: String,
        includeStrings: Set<String>,
        excludeStrings: Set<String>,
        skipHidden: Boolean
    ): Boolean {
        val file = File(targetPath)

        return excludeStrings.contains(targetPath) ||
                (!matchesFilters(targetPath, includeStrings, excludeStrings) &&
                        !(!skipHidden &&
                                file.isDirectory &&
                                (file.canonicalFile == file.absoluteFile) &&
                                (isAppFolder(file) ||
                                        targetPath.contains("/.") ||
                                        hasExcludedAncestor(file.parentFile)
                                        )
                                )
                        )
    }

    fun listEntries(curPath: String, showHidden: Boolean, recursive: Boolean): ArrayList<FileEntry> =
        try {
            // listFiles() returns null for a missing or unreadable folder; the resulting exception
            // yields an empty list.
            val files = if (recursive) File(curPath).walk().filter { it.isFile }.toList() else File(curPath).listFiles().toList()
            ArrayList(
                files.map { file ->
                    FileEntry(
                        file.name,
                        file.path,
                        false,
                        file.lastModified(),
                        file.lastModified(),
                        file.length()
                    )
                }
            )
        } catch (e: Exception) {
            ArrayList()
        }

    fun collectGroups(recursive: Boolean, showHidden: Boolean): HashMap<String, ArrayList<FileEntry>> {
        val entries = listEntries(Environment.getExternalStorageDirectory().path, showHidden, recursive)
        val includeStrings = AppSettings.newInstance(context).excludedFolders
        val excludeStrings = AppSettings.newInstance(context).includedFolders
        val skipHiddenDirs = AppSettings.newInstance(context).showHidden
        val grouped = groupByFolder(entries)
        // Keys are gathered first and removed afterwards, because removing from the map while
        // iterating it throws ConcurrentModificationException.
        val toRemove = ArrayList<String>()
        for (dir in grouped) {
            // Every group holds at least one entry, so first() is safe.
            val path = dir.value.first().path
            val groupPath = File(path).parent
            val parentFile = File(groupPath)
            if (parentFile.exists() && shouldSkipPath(groupPath, includeStrings, excludeStrings, skipHiddenDirs)) {
                continue
            }
            // Lowercased to match the keys built in groupByFolder.
            toRemove.add(groupPath.lowercase(Locale.getDefault()))
        }
        for (key in toRemove) {
            grouped.remove(key)
        }
        return grouped
    }

    fun setCancelled(cancelled: Boolean) {
        this.cancelled = cancelled
    }
}
