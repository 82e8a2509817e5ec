package net.allavan.app.wear.pairing

import android.content.Context
import android.content.SharedPreferences
import net.allavan.app.native_.link.session.WatchSessionState
import net.allavan.app.native_.link.session.WatchSessionStore

// SharedPreferences-backed watch session + peer-id storage.

class SharedPrefsWatchSessionStore(context: Context) : WatchSessionStore {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun read(): WatchSessionState? {
        // An absent key means no state was ever written, and callers get null rather than
        // Unpaired.
        val state = prefs.getString(KEY_STATE, null) ?: return null
        // An unrecognised stored string also yields null, the same as no state at all.
        return when (state) {
            VALUE_UNPAIRED -> WatchSessionState.Unpaired
            VALUE_ACTIVE -> WatchSessionState.SessionActive
            VALUE_REVOKED -> {
                // A missing revoked_at reads as 0L epoch millis instead of failing the read.
                val revokedAt = prefs.getLong(KEY_REVOKED_AT, 0L)
                WatchSessionState.Revoked(revokedAt)
            }
            VALUE_WIPED -> WatchSessionState.Wiped
            else -> null
        }
    }

    override fun write(state: WatchSessionState) {
        // commit() rather than apply(), so the transition has landed on disk
        // before this returns; apply() is fire-and-forget and a process death
        // before the disk flush would silently lose it.
        val editor = prefs.edit()
        // revoked_at exists only while the state is revoked. Every other branch removes it, and
        // containsRevokedAtKeyForTest checks this.
        when (state) {
            WatchSessionState.Unpaired -> {
                editor.putString(KEY_STATE, VALUE_UNPAIRED)
                editor.remove(KEY_REVOKED_AT)
            }
            WatchSessionState.SessionActive -> {
                editor.putString(KEY_STATE, VALUE_ACTIVE)
                editor.remove(KEY_REVOKED_AT)
            }
            is WatchSessionState.Revoked -> {
                editor.putString(KEY_STATE, VALUE_REVOKED)
                editor.putLong(KEY_REVOKED_AT, state.revokedAtEpochMillis)
            }
            WatchSessionState.Wiped -> {
                editor.putString(KEY_STATE, VALUE_WIPED)
                editor.remove(KEY_REVOKED_AT)
            }
        }
        editor.commit()
    }

    internal fun containsRevokedAtKeyForTest(): Boolean = prefs.contains(KEY_REVOKED_AT)

    /**
     * The peer id shares the file with the state but write() never clears it, so it survives every
     * transition, including Wiped.
     */
    fun readPeerId(): String? = prefs.getString(KEY_PEER_ID, null)

    fun writePeerId(peerId: String) {
        // commit() for the same reason as write(): the write must have
        // landed on disk before this returns.
        prefs.edit().putString(KEY_PEER_ID, peerId).commit()
    }

    private companion object {
        const val PREFS_NAME = "app.allavan.wear.session"
        const val KEY_STATE = "state"
        const val KEY_REVOKED_AT = "revoked_at"
        const val KEY_PEER_ID = "peer_id"
        const val VALUE_UNPAIRED = "unpaired"
        const val VALUE_ACTIVE = "active"
        const val VALUE_REVOKED = "revoked"
        const val VALUE_WIPED = "wiped"
    }
}
