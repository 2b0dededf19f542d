/*
 * Draws a 4 px green outline around one recognized word, placed by translateRect. The Paint has no
 * anti-aliasing, so stroke pixels are exactly Color.GREEN, which is how MainActivityTest finds
 * them.
 */
package com.lorvetor.finder.detection

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.android.gms.vision.text.Text
import com.lorvetor.finder.ui.camera.GraphicOverlay

/** Boxes one recognized word on the overlay. */
class TextGraphic(overlay: GraphicOverlay<*>, private val text: Text) : GraphicOverlay.Graphic(overlay) {
    private val paint = Paint().apply {
        color = Color.GREEN
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRect(translateRect(text.boundingBox), paint)
    }
}
