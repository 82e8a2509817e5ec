/*
 * Persists the app locale in SharedPreferences and keeps it only when the user chose it, so load
 * returns either a user-selected locale or null.
 */
package net.allavan.app.native_.localization

import android.content.Context
import android.content.SharedPreferences

class AppLocaleStore(private val prefs: SharedPreferences) {
    companion object {
        const val PREFS_NAME = "allavan_runtime_environment"
        private const val KEY_APP_LOCALE = "app_locale"
        private const val KEY_IS_USER_SELECTED = "app_locale_is_user_selected"

        fun from(ctx: Context): AppLocaleStore =
                AppLocaleStore(ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
    }

    fun save(locale: String?, isUserSelected: Boolean) {
        // Surrounding whitespace is trimmed and empty input becomes null; for example, " ja " is
        // stored as "ja".
        val trimmed = locale?.trim().takeUnless { it.isNullOrEmpty() }
        // Input that is not both non-blank and user-selected erases both keys, so no stale choice
        // survives, and apply writes in the background.
        if (trimmed != null && isUserSelected) {
            prefs.edit()
                    .putString(KEY_APP_LOCALE, trimmed)
                    .putBoolean(KEY_IS_USER_SELECTED, true)
                    .apply()
        } else {
            prefs.edit().remove(KEY_APP_LOCALE).remove(KEY_IS_USER_SELECTED).apply()
        }
    }

    fun load(): PersistedAppLocale? {
        // A missing locale key means nothing was saved; the flag defaults to false, although save
        // only ever writes true.
        val locale = prefs.getString(KEY_APP_LOCALE, null) ?: return null
        return PersistedAppLocale(locale, prefs.getBoolean(KEY_IS_USER_SELECTED, false))
    }
}
