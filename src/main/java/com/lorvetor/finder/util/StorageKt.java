package com.lorvetor.finder.util;

import android.os.Environment;

import com.lorvetor.finder.search.ArgKeys;

import java.io.File;

public final class StorageKt {
    // A folder belongs to the app when it holds the marker file.
    public static final boolean isAppFolder(File folder) {
        return folder.isDirectory() && new File(folder, ArgKeys.getAppFolderMarker()).exists();
    }

    /**
     * Exact string comparison of absolute paths, so a folder reached through another path, such as
     * a symlink, does not count.
     */
    public static final boolean isDownloadsFolder(File folder) {
        return folder.getAbsolutePath().equals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString());
    }
}
