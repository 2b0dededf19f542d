/*
 * Builds a Glide signature key from a file's last-modified time, so editing the file changes the
 * key.
 */
package com.lorvetor.finder.util;

import com.bumptech.glide.signature.ObjectKey;

import java.io.File;

public final class FileTimestampKt {
    public static final ObjectKey lastModifiedOf(String path) {
        return new ObjectKey(String.valueOf(new File(path).lastModified()));
    }
}
