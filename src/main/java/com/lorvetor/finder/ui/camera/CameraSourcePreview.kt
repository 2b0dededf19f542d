/*
 * Starts the camera source only once it has both a source and a live surface, in either order:
 * start stores the source and overlay, surfaceCreated raises the flag, and both call startIfReady.
 * After starting, it gives the overlay the preview size and facing so that boxes scale correctly.
 * stop only closes the camera and keeps the source for a later start; release also drops the
 * source and its detector.
 */
package com.lorvetor.finder.ui.camera

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import java.io.IOException

/** Shows the camera preview on a SurfaceView, under the overlay that the layout puts in it. */
class CameraSourcePreview(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val surfaceView = SurfaceView(context)
    private var source: CameraSource? = null
    private var overlay: GraphicOverlay<*>? = null
    private var surfaceAvailable = false

    init {
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                surfaceAvailable = true
                try {
                    startIfReady()
                } catch (e: IOException) {
                    // Nobody is left to hand it to, so the preview stays dark.
                    Log.e("CameraSourcePreview", "Could not start camera source.", e)
                }
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                surfaceAvailable = false
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
        })
        // The SurfaceView is the first child, which the tests reach as getChildAt(0).
        addView(surfaceView)
    }

    @Throws(IOException::class)
    fun start(source: CameraSource, overlay: GraphicOverlay<*>) {
        this.source = source
        this.overlay = overlay
        startIfReady()
    }

    @Throws(IOException::class)
    private fun startIfReady() {
        val source = source ?: return
        if (!surfaceAvailable) return
        source.start(surfaceView.holder)
        val size = source.previewSize!!
        overlay?.setCameraInfo(size.width, size.height, source.facing)
        // Drops boxes left from before the restart.
        overlay?.clear()
    }

    fun stop() {
        source?.stop()
    }

    fun release() {
        source?.release()
        source = null
    }
}
