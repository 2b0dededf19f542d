/*
 * Reads folder and visibility settings from the default shared preferences on every access, so
 * values committed elsewhere take effect without a new instance. Unset sets read as empty and
 * show_hidden reads as false.
 */
package com.lorvetor.finder.extensions

import android.content.Context
import android.preference.PreferenceManager

class AppSettings private constructor(context: Context) {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    val excludedFolders: Set<String>
        get() = prefs.getStringSet("excluded_folders", null) ?: emptySet()

    val includedFolders: Set<String>
        get() = prefs.getStringSet("included_folders", null) ?: emptySet()

    val showHidden: Boolean
        get() = prefs.getBoolean("show_hidden", false)

    companion object {
        fun newInstance(context: Context) = AppSettings(context)
    }
}
