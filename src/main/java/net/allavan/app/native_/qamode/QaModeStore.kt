/*
 * Persists one QA-mode boolean in the injected SharedPreferences; an absent key reads as false, so
 * the mode stays off until enabled.
 */
package net.allavan.app.native_.qamode

import android.content.SharedPreferences

/**
 * QA 模式开关，默认 OFF。
 *
 * SharedPreferences 持久化（仅存一个布尔键 `qa_mode_enabled`）。
 */
class QaModeStore(private val prefs: SharedPreferences) {

    fun isEnabled(): Boolean = prefs.getBoolean(KEY_ENABLED, false)

    fun setEnabled(enabled: Boolean) {
        // apply() commits in memory at once but writes to disk asynchronously.
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    companion object {
        const val PREFS_NAME = "allavan_qa_mode"
        private const val KEY_ENABLED = "qa_mode_enabled"
    }
}
