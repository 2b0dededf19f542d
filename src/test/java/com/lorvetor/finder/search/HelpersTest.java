/*
 * Checks small helpers: RotateTransformation's turned size and its unchanged bitmap for a full
 * turn, and lastModifiedOf's keys. It also covers telling app and Downloads folders apart, the
 * navigation bar height, and sumLongBy.
 */
package com.lorvetor.finder.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.signature.ObjectKey;
import com.lorvetor.finder.util.FileTimestampKt;
import com.lorvetor.finder.util.ResourcesKt;
import com.lorvetor.finder.util.StorageKt;
import com.lorvetor.finder.util.SumKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();

    @Test
    public void rotateTransformationTurnsTheBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // 90 degrees swaps 400x300 to 300x400; -360 is a full turn and must return the very same
        // bitmap.
        Bitmap turned = new RotateTransformation(context, 90).transform(new BitmapPoolAdapter(), bitmap, 400, 300);
        assertEquals(300, turned.getWidth());
        assertEquals(400, turned.getHeight());
        assertSame(bitmap, new RotateTransformation(context, -360).transform(new BitmapPoolAdapter(), bitmap, 400, 300));
    }

    @Test
    public void lastModifiedOfChangesWithTheFileTime() throws Exception {
        File file = new File(root, "photo.jpg");
        file.createNewFile();
        // Equal times give equal keys and a changed time a different key. A missing file's time
        // reads as 0, giving ObjectKey("0").
        file.setLastModified(1_000_000);
        ObjectKey key = FileTimestampKt.lastModifiedOf(file.getPath());
        assertEquals(key, FileTimestampKt.lastModifiedOf(file.getPath()));
        file.setLastModified(2_000_000);
        assertNotEquals(key, FileTimestampKt.lastModifiedOf(file.getPath()));
        assertEquals(new ObjectKey("0"), FileTimestampKt.lastModifiedOf(new File(root, "missing").getPath()));
    }

    @Test
    public void storageFoldersAreToldApart() throws Exception {
        File folder = new File(root, "app");
        folder.mkdirs();
        // A folder counts as the app's only once the marker file is in it.
        assertFalse(StorageKt.isAppFolder(folder));
        new File(folder, ArgKeys.getAppFolderMarker()).createNewFile();
        assertTrue(StorageKt.isAppFolder(folder));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(StorageKt.isDownloadsFolder(downloads));
        // "downloads/." names the same folder, yet it is not matched, so the check goes by the
        // path as written.
        assertFalse(StorageKt.isDownloadsFolder(new File(downloads, ".")));
    }

    @Test
    public void navigationBarHeightIsTheSystemDimension() {
        // 48 is the value under Robolectric's resources.
        assertEquals(48, ResourcesKt.getNavigationBarHeight(context.getResources()));
    }

    @Test
    public void sumLongByAddsTheSelectedValues() {
        // Lengths 1+2+3 give 6; an empty list gives 0.
        assertEquals(6L, SumKt.sumLongBy(new ArrayList<>(List.of("a", "bb", "ccc")), word -> (long) word.length()));
        assertEquals(0L, SumKt.sumLongBy(new ArrayList<String>(), word -> 1L));
    }
}
