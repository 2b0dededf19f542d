package com.lorvetor.finder.util;

import com.c.a.h.b_2;

import java.io.File;

public final class FileTimestampKt {
    public static final b_2 lastModifiedOf(String lastModifiedOf) {
        // File.lastModified gives 0 for a missing or unreadable file.
        return new b_2(String.valueOf(new File(lastModifiedOf).lastModified()));
    }
}
