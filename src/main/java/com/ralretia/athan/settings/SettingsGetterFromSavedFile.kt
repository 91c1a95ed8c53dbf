/*
 * Loads saved settings by reading settings.json from the app's private "flutter" directory and
 * parsing it with Gson into SettingsData. getApplicationDataPath builds the directory prefix, and
 * getSettingsData appends the file name directly, so the trailing slash returned there is
 * required. A missing file, or any read or parse exception, results in null, so callers must
 * handle absent settings.
 */
package com.ralretia.athan.settings

import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import com.google.gson.Gson
import java.io.File

class SettingsGetterFromSavedFile {
    companion object {
        private fun getApplicationDataPath(ctxt: Context): String {

            // returns the app's private "app_flutter" directory path, ending with "/"
            val cw = ContextWrapper(ctxt)
            val directory = cw.getDir("flutter", Context.MODE_PRIVATE)
            return "${directory.path}/"

        }

        fun getSettingsData(context: Context): SettingsData? {
            try {
                // saved settings
                val file = File("${(getApplicationDataPath(context))}settings.json")
                if (file.exists()) {
                    val gson = Gson()
                    val settings = file.readText(charset = Charsets.UTF_8)
                    val settingsData: SettingsData = gson.fromJson(settings, SettingsData::class.java)
                    Log.d("Settings", "Get Settings data from settings.json file")
                    return settingsData
                }
            } catch (e: Exception) {
                // The exception is only logged, never rethrown, and control falls through to the
                // null return below.
                Log.e("Settings", e.toString())
            }

            return null
        }

    }
}
