/*
 * Checks which folders FolderScanner groups: folder settings written to the default shared
 * preferences decide the result, as do hidden names and the app folder marker. It also covers a
 * folder right under the filesystem root and listing a folder that does not exist.
 */
package com.lorvetor.finder.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class FolderScannerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();

    /**
     * Each folder gets one photo.jpg, so it has a file to be grouped by.
     */
    private File folderWithPhoto(File parent, String name) throws Exception {
        File folder = new File(parent, name);
        folder.mkdirs();
        new File(folder, "photo.jpg").createNewFile();
        return folder;
    }

    private Set<String> groups() {
        // A TreeSet makes the comparison independent of order.
        return new TreeSet<>(new FolderScanner(context).collectGroups(true, false).keySet());
    }

    private static Set<String> keys(File... folders) {
        Set<String> keys = new TreeSet<>();
        for (File folder : folders) {
            // Group keys are lowercased paths, so the expected keys are too.
            keys.add(folder.getPath().toLowerCase());
        }
        return keys;
    }

    @Test
    public void collectGroupsKeepsTheFoldersThatTheSettingsAllow() throws Exception {
        File plain = folderWithPhoto(root, "plain");
        File excluded = folderWithPhoto(root, "excluded");
        File included = folderWithPhoto(excluded, "included");
        File hidden = folderWithPhoto(root, ".hidden");
        File marked = folderWithPhoto(root, "marked");
        new File(marked, ArgKeys.getAppFolderMarker()).createNewFile();
        // commit writes at once, so the scanner reads the new settings.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet("excluded_folders", Set.of(excluded.getPath()))
                .putStringSet("included_folders", Set.of(included.getPath())).commit();
        // "excluded" drops out but "included" inside it stays; ".hidden" and the marked folder
        // drop out too.
        assertEquals(keys(plain, included), groups());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_hidden", true).commit();
        // show_hidden brings back both the dot folder and the marked one, but "excluded" stays
        // out.
        assertEquals(keys(plain, included, hidden, marked), groups());
    }

    @Test
    public void collectGroupsKeepsAFolderDirectlyUnderTheFilesystemRoot() throws Exception {
        // A photo directly in /tmp, with /tmp set as external storage, must give the key "/tmp".
        File photo = File.createTempFile("photo", ".jpg", new File("/tmp"));
        try {
            ShadowEnvironment.setExternalStorageDirectory(Paths.get("/tmp"));
            assertTrue(new FolderScanner(context).collectGroups(false, false).containsKey("/tmp"));
        } finally {
            photo.delete();
        }
    }

    @Test
    public void listEntriesOfAMissingFolderIsEmpty() {
        // A missing folder gives an empty list, not an error.
        assertTrue(new FolderScanner(context).listEntries(new File(root, "missing").getPath(), false, true).isEmpty());
    }
}
