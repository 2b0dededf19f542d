/*
 * Turns each batch of recognized text blocks into green boxes for the words that contain the
 * query. It clears the previous boxes first and compares both sides lowercased in the default
 * locale, so "HARB" matches "Harbor".
 */
package com.lorvetor.finder.detection

import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.text.TextBlock
import com.lorvetor.finder.ui.camera.GraphicOverlay
import java.util.Locale

/** Boxes the recognized words that contain the query, matched as OcrSearchTask matches them. */
class DetectionProcessor(private val overlay: GraphicOverlay<TextGraphic>) : Detector.Processor<TextBlock> {
    @Volatile
    private var query = ""

    fun setQuery(query: String) {
        this.query = query.lowercase(Locale.getDefault())
    }

    override fun receiveDetections(detections: Detector.Detections<TextBlock>) {
        overlay.clear()
        // Reads the field once, so a whole batch uses one query even if setQuery runs meanwhile.
        val query = query
        // With no query set, the overlay stays empty.
        if (query.isEmpty()) return
        val blocks = detections.detectedItems
        for (i in 0 until blocks.size()) {
            for (line in blocks.valueAt(i).components) {
                for (word in line.components) {
                    if (word.value.lowercase(Locale.getDefault()).contains(query)) overlay.add(TextGraphic(overlay, word))
                }
            }
        }
    }

    override fun release() {
        overlay.clear()
    }
}
