/*
 * Runs text recognition over a set of image files in the background, paints a filled rectangle
 * over every recognised word that contains the search string, and saves each marked copy into
 * searchedPhotosPath. onPreExecute shows a progress dialog, scanImagesForText does the work inside
 * a callback passed to com.simplemobiletools.commons.d.a_2.a, and onPostExecute turns the returned
 * count into a toast or a run of showResultsRunnable. The search string is written to the
 * activity's preferences under searchStringPrefKey only after a successful pass.
 */
package com.lorvetor.finder.search

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.AsyncTask
import android.support.v7.app.AlertDialog
import android.widget.Toast
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.text.Text
import com.google.android.gms.vision.text.TextRecognizer
import com.lorvetor.finder.activities.BaseActivity
import com.lorvetor.finder.free.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

class OcrSearchTask (
    val activity: BaseActivity,
    val searchString: String,
    val searchStringPrefKey: String,
    val files: Collection<File>,
    val searchedPhotosPath: File,
    private val showResultsRunnable: Runnable
) : AsyncTask<Void, Void, Long>() {
    private val progressDialog = ProgressDialog(activity)

    /**
     * Divides the longer side by 1000 using integer division, so a 4000x3000 image decodes at 1/4
     * scale. A 1999x800 image gives 1 and decodes at full size.
     */
    private fun calculateSampleSize(options: BitmapFactory.Options): Int {
        val (height, width) = options.run { outHeight to outWidth }
        val inSampleSize = if (height > 1000 || width > 1000) {
            if (height > width) height / 1000 else width / 1000
        }
        else 1

        return if (inSampleSize >= 1) inSampleSize else 1
    }

    /**
     * Creates the parent folders and writes a quality-100 JPEG, replacing any existing file. It
     * returns false when compression fails or an IOException occurs.
     */
    private fun saveBitmap(bitmap: Bitmap, file: File): Boolean {
        try {
            File(file.parent).mkdirs()
            file.createNewFile()
            FileOutputStream(file).use { fos ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) return false
                fos.flush()
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    override fun doInBackground(vararg params: Void?): Long = scanImagesForText(*params)
    private fun scanImagesForText(vararg params: Void?): Long {
        // The value -1 marks that no scan ran, and it stays that way unless the callback runs with
        // granted true before the call returns.
        var found = -1L
        com.simplemobiletools.commons.d.a_2.a(
            activity,
            searchedPhotosPath,
            false) { granted ->
            if (granted) {
                found = 0

                for (file in files) {
                    // The first decode only fills in the dimensions that calculateSampleSize
                    // needs, and the second decode loads the scaled pixels.
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(file.path, options)
                    options.inJustDecodeBounds = false
                    options.inSampleSize = calculateSampleSize(options)
                    val bitmap = BitmapFactory.decodeFile(file.path, options)

                    // A recognizer is built and released for each file.
                    val recognizer = TextRecognizer.Builder(activity).build()

                    // When recognition is unavailable, the alert is posted to the UI thread and
                    // return@a leaves the whole callback. The remaining files are skipped, found
                    // keeps the count so far, and the preference step below is skipped.
                    if (!recognizer.isOperational) {
                        recognizer.release()
                        activity.runOnUiThread { AlertDialog.Builder(activity)
                            .setMessage(R.string.ocr_is_not_supported_on_device).show() }
                        return@a
                    }

                    val blocks = recognizer.detect(Frame.Builder().setBitmap(bitmap).build())
                    recognizer.release()

                    val elements = ArrayList<Text>()
                    // Matches are single words nested in lines inside blocks, compared as
                    // lowercase substrings, so "cat" marks "Concatenate".
                    for (i in 0..blocks.size() - 1) {
                        for (line in blocks.valueAt(i).components) {
                            for (element in line.components) {
                                if (element != null && element.value != null && element.value.lowercase(Locale.getDefault()).contains(searchString.lowercase(Locale.getDefault()))) {
                                    elements.add(element)
                                }
                            }
                        }
                    }
                    if (elements.size > 0) {
                        // Canvas needs a mutable bitmap, so the rectangles are drawn on a copy.
                        val mutableBitmap = bitmap.copy( Bitmap.Config.ARGB_8888, true )

                        val canvas = Canvas(mutableBitmap)
                        val paint = Paint()
                        paint.color = 0x9609F409.toInt()
                        paint.style = Paint.Style.FILL
                        paint.strokeWidth = 4f

                        for (e in elements) {
                            canvas.drawRect(RectF(e.boundingBox), paint)
                        }

                        // The output keeps the source name, so two sources sharing a name write to
                        // the same output file.
                        val photoFile = File(searchedPhotosPath, file.name)
                        // The count is the number of images saved, not the number of matched
                        // words.
                        if (saveBitmap(mutableBitmap, photoFile)) found += 1
                    }
                }

                // Inside the callback found is never negative, so the search string is stored only
                // when at least one matching image was saved.
                if (found != 0L) {
                    val editor = activity.getPreferences(Context.MODE_PRIVATE).edit()
                    editor.putString(searchStringPrefKey, searchString)
                    editor.apply()
                }
            }
        }

        return found
    }

    override fun onPostExecute(result: Long) = showResult(result)
    private fun showResult(result: Long) {
        // The three branches follow the sentinel: -1 shows an error, a positive count shows the
        // results, and 0 reports that nothing was found.
        if (result == -1L) {
            com.simplemobiletools.commons.d.a_2.a(activity, R.string.unknown_error_occurred, Toast.LENGTH_SHORT)
        } else if (result != 0L) {
            showResultsRunnable.run()
        } else {
            com.simplemobiletools.commons.d.a_2.a(activity, R.string.empty_results, Toast.LENGTH_SHORT)
        }

        // The dialog is dismissed after every branch.
        progressDialog.dismiss()
    }

    override fun onPreExecute() {
        progressDialog.setMessage(activity.getString(R.string.please_wait))
        // The dialog is not cancelable, so it stays up until onPostExecute dismisses it.
        progressDialog.setCancelable(false)
        progressDialog.show()
    }
}
