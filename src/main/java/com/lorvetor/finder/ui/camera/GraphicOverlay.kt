/*
 * Keeps the graphics that detection adds and clears, and draws them all in onDraw; every change
 * posts an invalidate, which works from any thread. Graphics map rectangles through translateRect,
 * using the preview size and facing from setCameraInfo.
 */
package com.lorvetor.finder.ui.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import android.util.AttributeSet
import android.view.View

/** Draws graphics over the preview, scaled from preview coordinates to the view's. */
class GraphicOverlay<T : GraphicOverlay.Graphic>(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Every access locks the list, since add and clear may run off the UI thread while onDraw
     * reads it.
     */
    private val graphics = ArrayList<T>()
    private var previewWidth = 0
    private var previewHeight = 0
    private var facing = Camera.CameraInfo.CAMERA_FACING_BACK

    abstract class Graphic(private val overlay: GraphicOverlay<*>) {
        abstract fun draw(canvas: Canvas)

        // The front camera's picture is mirrored on the screen.
        fun translateRect(rect: Rect): RectF = with(overlay) {
            // Until setCameraInfo runs, preview sizes are 0 and the scale stays 1. For a 1280x960
            // view over a 640x480 preview, the scale is 2, so (100,150,200,200) becomes
            // (200,300,400,400). Facing front, it is mirrored to x 880..1080.
            val scaleX = if (previewWidth > 0) width.toFloat() / previewWidth else 1f
            val scaleY = if (previewHeight > 0) height.toFloat() / previewHeight else 1f
            val result = RectF(rect.left * scaleX, rect.top * scaleY, rect.right * scaleX, rect.bottom * scaleY)
            if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) result.set(width - result.right, result.top, width - result.left, result.bottom)
            result
        }
    }

    fun setCameraInfo(previewWidth: Int, previewHeight: Int, facing: Int) {
        this.previewWidth = previewWidth
        this.previewHeight = previewHeight
        this.facing = facing
        postInvalidate()
    }

    fun clear() {
        synchronized(graphics) { graphics.clear() }
        postInvalidate()
    }

    fun add(graphic: T) {
        synchronized(graphics) { graphics.add(graphic) }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(graphics) { graphics.forEach { it.draw(canvas) } }
    }
}
