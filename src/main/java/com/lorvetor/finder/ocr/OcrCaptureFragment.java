/*
 * Live camera text search screen. onViewCreated finds the preview and overlay, then builds a text
 * recognizer whose DetectionProcessor draws on the overlay, and wraps it in a back-facing
 * CameraSource. onResume starts the preview, onPause stops it and onDestroy releases it. The
 * options menu's search box passes each query change to the same processor. A pinch gesture zooms
 * the camera once, when the gesture ends.
 */
package com.lorvetor.finder.ocr;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.vision.text.TextRecognizer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lorvetor.finder.detection.DetectionProcessor;
import com.lorvetor.finder.detection.TextGraphic;
import com.lorvetor.finder.free.R;
import com.lorvetor.finder.ui.camera.CameraSource;
import com.lorvetor.finder.ui.camera.CameraSourcePreview;
import com.lorvetor.finder.ui.camera.GraphicOverlay;

import java.io.IOException;

public class OcrCaptureFragment extends Fragment {
    /**
     * Created in startCamera and reset to null if the preview fails to start, so later resumes
     * skip starting it.
     */
    private CameraSource cameraSource;
    private GestureDetector gestureDetector;
    private GraphicOverlay<TextGraphic> graphicOverlay;
    private CameraSourcePreview preview;
    private ScaleGestureDetector scaleDetector;
    /**
     * Shared by the recognizer, which feeds it detections, and the search box, which feeds it
     * queries; onQueryTextChange relies on startCamera having set it.
     */
    private DetectionProcessor processor;

    /**
     * onScale returns false, so the detector keeps measuring from the gesture's start; onScaleEnd
     * then applies the whole pinch at once, e.g. fingers spreading from 100 to 200 pixels apart
     * give a factor near 2.0.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on with the gesture; false would mean onScaleEnd
            // is never reached.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (cameraSource != null) {
                cameraSource.doZoom(detector.getScaleFactor());
            }
        }
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Passes raw screen coordinates; when handleTap declines, the default listener result
            // is returned instead.
            return OcrCaptureFragment.this.handleTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }

    public static OcrCaptureFragment newInstance() {
        return new OcrCaptureFragment();
    }

    @SuppressLint({"InlinedApi"})
    private void startCamera(boolean autoFocus, boolean useFlash) {
        // The recognizer can be non-operational while its dependencies are still unavailable; the
        // code warns and still builds the camera source.
        TextRecognizer textRecognizer = new TextRecognizer.Builder(getContext()).build();
        processor = new DetectionProcessor(graphicOverlay);
        textRecognizer.setProcessor(processor);
        if (!textRecognizer.isOperational()) {
            Log.w("OcrCaptureActivity", "Detector dependencies are not yet available.");
            IntentFilter filter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver only returns the current sticky low-storage broadcast,
            // if there is one, which tells whether low storage is blocking the download.
            if (getActivity().registerReceiver(null, filter) != null) {
                Toast.makeText(getContext(), R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w("OcrCaptureActivity", getString(R.string.low_storage_error));
            }
        }
        // autoFocus selects continuous picture focus and useFlash selects torch mode; when a flag
        // is off, null is passed for that mode.
        this.cameraSource = new CameraSource.Builder(getContext(), textRecognizer).setFacing(Camera.CameraInfo.CAMERA_FACING_BACK).setRequestedPreviewSize(1280, 1024).setRequestedFps(15.0f).setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null).setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null).build();

    }

    // Taps are not handled here, so they fall through to the default handling.
    private boolean handleTap(float rawX, float rawY) {
        return false;
    }

    private void startCameraSource() {
        // A missing or outdated Play services install shows a resolution dialog with request code
        // 9001, but the camera start below is still attempted.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getContext());
        if (code != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(this.getActivity(), code, 9001).show();
        }
        if (this.cameraSource != null) {
            try {
                this.preview.start(this.cameraSource, this.graphicOverlay);
            } catch (IOException e) {
                Log.e("OcrCaptureActivity", "Unable to start camera source.", e);
                // The failed source is released and dropped so the camera is not held and no later
                // resume retries it.
                this.cameraSource.release();
                this.cameraSource = null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_layout, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu would not be called and the search box
        // would not appear.
        this.setHasOptionsMenu(true);
    }

    /**
     * Walks the view tree depth first, zeroing the left and right margins of the search edit frame
     * and the magnifier icon wherever they are nested.
     */
    private void removeSearchMargins(View searchView) {
        if (searchView != null) {
            if (searchView.getId() == R.id.search_edit_frame || searchView.getId() == R.id.search_mag_icon) {
                // Assumes these views carry MarginLayoutParams; other layout params would make
                // this cast throw.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) searchView.getLayoutParams();
                params.leftMargin = 0;
                params.rightMargin = 0;
                searchView.setLayoutParams(params);
            }
            if (searchView instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) searchView;
                for (int i = 0; i < group.getChildCount(); i++) {
                    removeSearchMargins(group.getChildAt(i));
                }
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.video_text_search, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returns false so the SearchView sends the query to the searchable activity.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Every keystroke updates the processor's query; returning true marks the change
                // as handled.
                processor.setQuery(query);
                return true;
            }
        });
        // Posted so the margin removal runs after the current menu setup, once the SearchView's
        // children exist.
        searchView.post(new Runnable() {
            @Override
            public void run() {
                removeSearchMargins(searchView);
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.preview = view.findViewById(R.id.preview);
        this.graphicOverlay = view.findViewById(R.id.graphicOverlay);
        // Preview and overlay must be looked up first, because the processor draws on the overlay;
        // the preview itself is only started in onResume.
        startCamera(true, false);
        this.gestureDetector = new GestureDetector(this.getContext(), new TapListener());
        this.scaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleListener());
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scale detector sees every event before the OR, so short-circuiting cannot
                // starve it when the tap detector consumes an event.
                boolean scaled = scaleDetector.onTouchEvent(event);
                return gestureDetector.onTouchEvent(event) || scaled;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        startCameraSource();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.preview != null) {
            // Stopping on pause frees the camera while the fragment is hidden; onResume starts it
            // again.
            this.preview.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.preview != null) {
            // Release happens only on destroy, after which the preview is not restarted.
            this.preview.release();
        }
    }
}
