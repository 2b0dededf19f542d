/*
 * Lists files under external storage, groups them by their lowercased parent folder, then drops
 * each group whose folder no longer exists or fails the include, exclude and hidden-folder rules
 * read from AppSettings. collectGroups drives the whole path: listEntries builds the entries,
 * groupByFolder buckets them, and shouldKeepPath decides per folder. The cancelled flag, set
 * through setCancelled, only cuts grouping short, so a cancelled scan still returns the groups
 * built up to that point.
 */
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
     * Keys are lowercased parent paths, so "/sdcard/DCIM/a.jpg" and "/sdcard/dcim/b.jpg" share the
     * key "/sdcard/dcim". The LinkedHashMap keeps folders in first-seen order, and entries with no
     * parent are dropped.
     */
    private fun groupByFolder(fileEntries: ArrayList<FileEntry>): HashMap<String, ArrayList<FileEntry>> {
        val grouped = LinkedHashMap<String, ArrayList<FileEntry>>()
        for (entry in fileEntries) {
            if (cancelled) break
            val parentPath = File(entry.path).parent
            if (parentPath != null) {
                val parentDir = parentPath.lowercase(Locale.getDefault())
                if (grouped.containsKey(parentDir)) {
                    grouped[parentDir]!!.add(entry)
                } else {
                    val entries = arrayListOf(entry)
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

    /**
     * Matching is a plain string prefix test, so an exclude of "/sdcard/Pic" also covers
     * "/sdcard/Pictures".
     */
    private fun isExcluded(
        path: String,
        excludedPaths: Set<String>,
        includedPaths: Set<String>
    ): Boolean {
        // An include prefix wins over any exclude prefix, and an empty exclude set matches
        // nothing.
        return !includedPaths.any { path.startsWith(it) } &&
                excludedPaths.any { path.startsWith(it) }
    }

    // Returns true when the folder stays in the results
    private fun shouldKeepPath(
        targetPath: String,
        excludedPaths: Set<String>,
        includedPaths: Set<String>,
        showHidden: Boolean
    ): Boolean {
        val file = File(targetPath)

        // An exact include match keeps the folder outright. Otherwise it must not be
        // prefix-excluded, and with hidden folders off it is also dropped when it is a directory
        // whose canonical and absolute forms agree and that is an app folder, has a "/." segment,
        // or sits under an app folder. For example, "/sdcard/.thumbs" with showHidden false fails
        // on "/.".
        return includedPaths.contains(targetPath) ||
                (!isExcluded(targetPath, excludedPaths, includedPaths) &&
                        !(!showHidden &&
                                file.isDirectory &&
                                (file.canonicalFile == file.absoluteFile) &&
                                (isAppFolder(file) ||
                                        targetPath.contains("/.") ||
                                        hasExcludedAncestor(file.parentFile)
                                        )
                                )
                        )
    }

    /**
     * Recursive mode keeps only regular files from the whole tree, while flat mode returns every
     * direct child, directories included. Any exception, such as a null listing, yields an empty
     * list.
     */
    fun listEntries(curPath: String, showHidden: Boolean, recursive: Boolean): ArrayList<FileEntry> =
        try {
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
        val excludedPaths = AppSettings.newInstance(context).excludedFolders
        val includedPaths = AppSettings.newInstance(context).includedFolders
        val showHiddenFolders = AppSettings.newInstance(context).showHidden
        val grouped = groupByFolder(entries)
        val toRemove = ArrayList<String>()
        // The key to remove is rebuilt from the first entry's parent, lowercased the same way
        // groupByFolder built it. Removal waits until after the loop, because removing from the
        // map while iterating it would throw.
        for (group in grouped) {
            val path = group.value.first().path
            val groupPath = File(path).parent
            val parentFile = File(groupPath)
            // A folder that no longer exists is dropped even if it is on the include list.
            if (parentFile.exists() && shouldKeepPath(groupPath, excludedPaths, includedPaths, showHiddenFolders)) {
                continue
            }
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
