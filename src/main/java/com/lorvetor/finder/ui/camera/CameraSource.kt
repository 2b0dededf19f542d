/*
 * Holds builder-set preferences until start, which matches each of them against what the camera
 * supports and starts the preview, with each frame's luminance fed to the detector as a grey
 * bitmap. start does nothing while a camera is open. stop frees the camera, and release also frees
 * the detector. CameraSourcePreview reads previewSize to scale the overlay.
 */
package com.lorvetor.finder.ui.camera

import android.content.Context
import android.graphics.Bitmap
import android.hardware.Camera
import android.view.SurfaceHolder
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import java.io.IOException
import kotlin.math.abs

/** Opens the camera, shows its preview and hands each preview frame to the detector. */
class CameraSource private constructor(private val detector: Detector<*>) {
    private var camera: Camera? = null
    private var requestedWidth = 0
    private var requestedHeight = 0
    private var requestedFps = 0f
    private var flashMode: String? = null
    private var focusMode: String? = null
    /**
     * A Camera.CameraInfo facing value; 0, the default, is CAMERA_FACING_BACK.
     */
    var facing = 0
        private set
    var previewSize: Camera.Size? = null
        private set

    class Builder(context: Context, detector: Detector<*>) {
        /**
         * Every setter changes this one instance, and build returns it.
         */
        private val source = CameraSource(detector)

        fun setFacing(facing: Int) = apply { source.facing = facing }
        fun setRequestedPreviewSize(width: Int, height: Int) = apply { source.requestedWidth = width; source.requestedHeight = height }
        fun setRequestedFps(fps: Float) = apply { source.requestedFps = fps }
        fun setFlashMode(mode: String?) = apply { source.flashMode = mode }
        fun setFocusMode(mode: String?) = apply { source.focusMode = mode }
        fun build() = source
    }

    @Throws(IOException::class)
    fun start(holder: SurfaceHolder): CameraSource {
        if (camera != null) return this
        val info = Camera.CameraInfo()
        // getCameraInfo refills the shared info for each id. If no camera faces that way, an
        // IOException is thrown, which CameraSourcePreview logs.
        val id = (0 until Camera.getNumberOfCameras()).firstOrNull { Camera.getCameraInfo(it, info); info.facing == facing }
            ?: throw IOException("No camera faces $facing")
        val camera = Camera.open(id)
        val params = camera.parameters
        // Cost is the sum of width and height differences: for a request of 1024x768, 640x480
        // costs 672 and 1280x720 costs 304, so 1280x720 wins. An empty list throws
        // NoSuchElementException.
        val size = params.supportedPreviewSizes.minBy { abs(it.width - requestedWidth) + abs(it.height - requestedHeight) }
        params.setPreviewSize(size.width, size.height)
        // Fps ranges are in thousandths: 30f gives 30000, so [30000,30000] (cost 0) beats
        // [15000,30000] (cost 15000); a null list keeps the default range.
        val fps = (requestedFps * 1000).toInt()
        params.supportedPreviewFpsRange?.minByOrNull { abs(it[0] - fps) + abs(it[1] - fps) }?.let { params.setPreviewFpsRange(it[0], it[1]) }
        // An unsupported or null mode leaves the camera's own default.
        if (flashMode in params.supportedFlashModes.orEmpty()) params.flashMode = flashMode
        if (focusMode in params.supportedFocusModes.orEmpty()) params.focusMode = focusMode
        camera.parameters = params
        camera.setPreviewDisplay(holder)
        // Each frame becomes a new bitmap of the chosen size, handed to the detector on the
        // callback's thread.
        camera.setPreviewCallback { data, _ -> detector.receiveFrame(Frame.Builder().setBitmap(toBitmap(data, size)).build()) }
        camera.startPreview()
        this.camera = camera
        // previewSize is set only once the preview runs, which is what CameraSourcePreview's !!
        // relies on.
        previewSize = size
        return this
    }

    // The NV21 frame's luminance plane, as grey pixels.
    private fun toBitmap(data: ByteArray, size: Camera.Size): Bitmap {
        // NV21 starts with width*height luminance bytes. Masking with 0xff reads byte -128 as 128,
        // and multiplying by 0x10101 copies it into R, G and B: 0x80 gives 0xFF808080.
        val pixels = IntArray(size.width * size.height) { 0x10101 * (data[it].toInt() and 0xff) or (0xff shl 24) }
        return Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888)
    }

    fun stop() {
        camera?.run {
            // The callback goes first, so no frame reaches the detector after the camera is
            // released.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    fun release() {
        stop()
        // The detector follows the camera, so no frame arrives at a released detector.
        detector.release()
    }

    // Multiplies the zoom ratio by scale, to the nearest step that the camera offers.
    fun doZoom(scale: Float) {
        // Does nothing without an open camera.
        val camera = camera ?: return
        val params = camera.parameters
        if (!params.isZoomSupported) return
        // Ratios are in hundredths: with [100,150,200,300] at index 0, scale 2 aims at 200 and
        // picks index 2. Scale 1.2 aims at 120, nearer 100, so the zoom stays.
        val target = params.zoomRatios[params.zoom] * scale
        params.zoom = params.zoomRatios.indices.minBy { abs(params.zoomRatios[it] - target) }
        camera.parameters = params
    }
}
