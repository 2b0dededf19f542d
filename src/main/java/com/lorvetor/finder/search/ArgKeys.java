/*
 * Gives the one marker name that search writes and folder checks test.
 */
package com.lorvetor.finder.search;

public final class ArgKeys {
    // The file that marks a folder as the app's own, so that media scans pass it by.
    public static String getAppFolderMarker() {
        return ".nomedia";
    }
}
