/*
 * Runs MainActivity under Robolectric along its two paths. The camera path grants the camera,
 * fires the fake surface, feeds hand-built NV21 frames, reads the green boxes back from the
 * overlay's pixels, and pinches to zoom. The search path writes photos to external storage, sends
 * ACTION_SEARCH intents, and checks the results folder, saved query, result dialog and
 * empty-result toast.
 */
package com.lorvetor.finder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.lorvetor.finder.activities.MainActivity;
import com.lorvetor.finder.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Default black Paint at text size 60, shared by printed and the expected word bounds so both
     * agree.
     */
    private static final Paint INK = new Paint();

    static {
        INK.setTextSize(60);
    }

    // A white picture with the word printed in black, its baseline at (100, 200).
    private static Bitmap printed(String word) {
        // 640x480 matches the frame that frameBox builds.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(word, 100, 200, INK);
        return bitmap;
    }

    /**
     * Depth-first, taking the first match in child order; used to reach the SearchView without its
     * id.
     */
    private static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Hands the picture to the camera as an NV21 preview frame and returns the overlay's green box, or null.
    private static Rect frameBox(Camera camera, Bitmap picture, View overlay) {
        // 640*480 luminance bytes plus half as much chroma, 460800 in all; chroma 128 is neutral,
        // and CameraSource reads only luminance.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < 640 * 480; i++) {
            // The red channel serves as luminance because the picture is only grey shades.
            nv21[i] = (byte) Color.red(picture.getPixel(i % 640, i / 640));
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        Rect box = null;
        for (int y = 0; y < drawn.getHeight(); y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                // Only TextGraphic's stroke is pure green, and the box grows from the first such
                // pixel to cover all of them.
                if (drawn.getPixel(x, y) == Color.GREEN) {
                    box = box == null ? new Rect(x, y, x, y) : box;
                    box.union(x, y);
                }
            }
        }
        return box;
    }

    // A touch event of pointers on the line y = 0, at the given x.
    private static MotionEvent touch(int action, float... xs) {
        // Pointer ids run 0..n-1 and y stays 0, so only the horizontal span changes.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
        }
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void boxesTheTypedWordInCameraFramesAndZoomsOnAPinch() {
        // A default CameraInfo faces back, so start finds camera 0.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup preview = activity.findViewById(R.id.preview);
        // Robolectric creates no surface, so the test fires surfaceCreated itself to let
        // CameraSourcePreview start the camera.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The camera that the fragment's source opened.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "cameraSource"), "camera");
        View overlay = activity.findViewById(R.id.graphicOverlay);
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);

        // Upper case still matches "Harbor"; false sets the text without submitting a search.
        search.setQuery("HARB", false);
        Rect box = frameBox(camera, printed("Harbor"), overlay);
        Rect word = new Rect();
        // Text bounds are relative to the baseline origin, so offsetting by (100, 200) gives frame
        // coordinates, which are then scaled as translateRect scales them.
        INK.getTextBounds("Harbor", 0, 6, word);
        word.offset(100, 200);
        float scaleX = overlay.getWidth() / 640f;
        float scaleY = overlay.getHeight() / 480f;
        // Tolerances of 6 px on centre and 12 px on width allow for the recognizer's box against
        // glyph bounds.
        assertEquals(word.centerX() * scaleX, box.centerX(), 6);
        assertEquals(word.centerY() * scaleY, box.centerY(), 6);
        assertEquals(word.width() * scaleX, box.width(), 12);

        search.setQuery("zebra", false);
        // No word contains "zebra", so the processor leaves the overlay clear.
        assertNull(frameBox(camera, printed("Harbor"), overlay));

        Camera.Parameters parameters = camera.getParameters();
        // Enables zoom with ratios 1x, 1.5x, 2x and 3x in hundredths, starting at index 0.
        parameters.set("zoom-supported", "true");
        parameters.set("zoom-ratios", "100,150,200,300");
        camera.setParameters(parameters);
        // Shifting 1 by this puts pointer index 1 into the action, marking the second finger's
        // down and up.
        int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The span grows from 200 to 400 to 800; the expected index 2 is ratio 200, twice the
        // start.
        for (MotionEvent event : new MotionEvent[] {touch(MotionEvent.ACTION_DOWN, 0), touch(MotionEvent.ACTION_POINTER_DOWN | 1 << second, 0, 200),
                touch(MotionEvent.ACTION_MOVE, 0, 400), touch(MotionEvent.ACTION_MOVE, 0, 800), touch(MotionEvent.ACTION_POINTER_UP | 1 << second, 0, 800)}) {
            preview.dispatchTouchEvent(event);
        }
        assertEquals(2, camera.getParameters().getZoom());
    }

    private static void waitForSearch() throws InterruptedException {
        // Takes the latest dialog as the search's progress dialog and polls up to 1000 times 30
        // ms, idling the main looper so the posted finish steps run.
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 1000 && progress.isShowing(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void savesBoxedCopiesOfThePhotosThatHoldTheQuery() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File photos = new File(storage, "DCIM");
        photos.mkdirs();
        // Two photos go in, and only Harbor holds the query.
        for (String word : new String[] {"Harbor", "Garden"}) {
            try (FileOutputStream out = new FileOutputStream(new File(photos, word + ".png"))) {
                printed(word).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Only storage is granted, so no camera fragment starts in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "harbor");
        // setup creates the activity without saved state, so onCreate runs the intent's search.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, search).setup();
        waitForSearch();

        File results = new File(storage, MainActivity.RESULTS_FOLDER);
        String[] names = results.list();
        // Sorted because File.list has no set order.
        Arrays.sort(names);
        assertArrayEquals(new String[] {".nomedia", "Harbor.png"}, names);
        // (150, 190) lies within the printed word, 10 px above its baseline, so green there shows
        // a box was drawn on the copy.
        int boxed = BitmapFactory.decodeFile(new File(results, "Harbor.png").getPath()).getPixel(150, 190);
        assertTrue(Color.green(boxed) - Color.red(boxed) > 50);
        assertEquals("harbor", controller.get().getPreferences(Context.MODE_PRIVATE).getString(MainActivity.SEARCH_PREF, null));
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Harbor.png", shown.getListView().getAdapter().getItem(0));

        // putExtra replaces the query on the same intent, which onNewIntent then searches.
        controller.newIntent(search.putExtra(SearchManager.QUERY, "zebra"));
        waitForSearch();
        assertEquals(controller.get().getString(R.string.empty_results), ShadowToast.getTextOfLatestToast());
        // The new search wiped the earlier match, leaving only the marker.
        assertArrayEquals(new String[] {".nomedia"}, results.list());
    }
}
