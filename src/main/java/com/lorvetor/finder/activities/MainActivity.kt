/*
 * Asks for the camera and storage permissions, adds the camera fragment once the camera is
 * granted, and runs a photo search for every ACTION_SEARCH intent, whether at creation or through
 * onNewIntent. A search empties and marks the results folder, gathers image files through
 * FolderScanner, and hands them with the query to OcrSearchTask, whose callback lists the folder
 * in a dialog.
 */
package com.lorvetor.finder.activities

import android.Manifest
import android.app.SearchManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import com.lorvetor.finder.ocr.OcrCaptureFragment
import com.lorvetor.finder.search.ArgKeys
import com.lorvetor.finder.search.FolderScanner
import com.lorvetor.finder.search.OcrSearchTask
import java.io.File
import java.net.URLConnection

class MainActivity : BaseActivity() {
    private val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped when state is restored, so recreation neither asks again nor reruns the same
        // intent's search, which would wipe and rebuild the results.
        if (savedInstanceState == null) {
            val missing = permissions.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
            // The answer comes later, so the check right after only finds the camera granted if it
            // already was; onRequestPermissionsResult checks again.
            if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1)
            showCameraIfGranted()
            search(intent)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        showCameraIfGranted()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        search(intent)
    }

    // The camera fragment opens the camera as it resumes, so it waits for the grant.
    private fun showCameraIfGranted() {
        // The fragment lookup keeps a second fragment out when both onCreate and the permission
        // answer find the camera granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
            supportFragmentManager.findFragmentById(android.R.id.content) == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, OcrCaptureFragment.newInstance()).commit()
        }
    }

    private fun search(intent: Intent) {
        val query = intent.getStringExtra(SearchManager.QUERY)
        // Launch intents and blank queries stop here.
        if (intent.action != Intent.ACTION_SEARCH || query.isNullOrEmpty()) return
        val results = File(Environment.getExternalStorageDirectory(), RESULTS_FOLDER)
        // Clears the last search's copies, so a query that finds nothing leaves just the marker.
        results.deleteRecursively()
        results.mkdirs()
        // The marker makes the folder the app's, so that scans skip the copies.
        File(results, ArgKeys.getAppFolderMarker()).createNewFile()
        // Keeps files whose name maps to an image MIME type: Harbor.png gives image/png and is
        // kept, while a name with no known type gives null and is dropped.
        val photos = FolderScanner(this).collectGroups(true, false).values.flatten().map { File(it.path) }
            .filter { URLConnection.guessContentTypeFromName(it.name)?.startsWith("image/") == true }
        OcrSearchTask(this, query, SEARCH_PREF, photos, results, Runnable { showResults(query, results) }).execute()
    }

    private fun showResults(query: String, results: File) {
        // Lists the folder rather than a kept match list; after "harbor" it holds the marker and
        // Harbor.png, and only Harbor.png is shown.
        val names = FolderScanner(this).listEntries(results.path, false, false).map { it.name }
            .filter { it != ArgKeys.getAppFolderMarker() }
        AlertDialog.Builder(this).setTitle(query).setItems(names.toTypedArray(), null).show()
    }

    companion object {
        const val SEARCH_PREF = "last_search"
        const val RESULTS_FOLDER = "Finder results"
    }
}
