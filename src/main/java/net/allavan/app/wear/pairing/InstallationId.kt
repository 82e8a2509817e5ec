package net.allavan.app.wear.pairing

import android.content.Context
import net.allavan.app.native_.logging.AppLog
import java.util.UUID

// Per-install UUIDv4, generated once on first read and persisted in
// SharedPreferences.
object InstallationId {
    private const val KEY_INSTALLATION_ID = "installation_id"
    private const val PREFS_NAME = "app.allavan.wear.installation"

    /** Get the installation id, generating + persisting on first call. */
    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_INSTALLATION_ID, null)
        if (existing != null) return existing
        // randomUUID gives a version-4 random UUID, 36 characters in canonical string form.
        val fresh = UUID.randomUUID().toString()
        // commit() (not apply()) so a write that fails to land on disk is
        // visible in the return value. If it doesn't land, the id reverts
        // to a fresh random one in the next process.
        if (!prefs.edit().putString(KEY_INSTALLATION_ID, fresh).commit()) {
            AppLog.tag("wear.installation_id")
                .warn("wear.installation_id_commit_failed")
        }
        // Returned even when the commit failed, so this process still has an id although the next
        // process may generate another.
        return fresh
    }
}
