package com.lorvetor.finder.util;

import android.os.Environment;

import com.lorvetor.finder.search.ArgKeys;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class StorageKt {
    // A folder belongs to the app when it holds the marker file.
    public static final boolean isAppFolder(File isAppFolder) {
        return isAppFolder.isDirectory() && new File(isAppFolder, ArgKeys.getAppFolderMarker()).exists();
    }

    /**
     * Exact string comparison of absolute paths, so a folder reached through another path, such as
     * a symlink, does not count.
     */
    public static final boolean isDownloadsFolder(File isDownloadsFolder) {
        return Intrinsics.areEqual(isDownloadsFolder.getAbsolutePath(), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString());
    }
}
