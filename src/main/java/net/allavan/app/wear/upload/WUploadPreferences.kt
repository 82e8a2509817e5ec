/*
 * Stores the single low-data-mode upload flag in a private SharedPreferences file; each read goes
 * to the store, and each write is applied asynchronously through apply().
 */
package net.allavan.app.wear.upload

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences-backed preferences for the wear upload surface.
 *
 * Single key: `w_low_data_mode_upload`. Default `false`.
 */
public class WUploadPreferences(context: Context) {

    /**
     * Only the application context is used, and the caller's context is not kept as a field.
     */
    private val prefs = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    public var lowDataModeEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOW_DATA_MODE, false)
        set(value) { prefs.edit().putBoolean(KEY_LOW_DATA_MODE, value).apply() }

    private companion object {
        const val PREFS_NAME = "app.allavan.wear.upload"
        const val KEY_LOW_DATA_MODE = "w_low_data_mode_upload"
    }
}
