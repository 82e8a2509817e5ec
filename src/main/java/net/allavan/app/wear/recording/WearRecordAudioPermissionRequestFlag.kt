/*
 * Uses the same pattern and preferences file as the notification flag, under a different key, so
 * the two permissions are tracked independently and persist across restarts.
 */
package net.allavan.app.wear.recording

import android.content.Context

/// `RECORD_AUDIO` 运行时权限「是否曾发起过系统申请」的一次性标记。
///
/// 标记保存在 SharedPreferences 中，退出后重进 App 不会重置。
class WearRecordAudioPermissionRequestFlag(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun hasRequestedBefore(): Boolean = prefs.getBoolean(KEY_REQUESTED, false)

    fun markRequested() {
        // commit() blocks until the write finishes, so a later launch sees the flag.
        prefs.edit().putBoolean(KEY_REQUESTED, true).commit()
    }

    private companion object {
        const val PREFS_NAME = "app.allavan.wear.permission"
        const val KEY_REQUESTED = "wear_record_audio_permission_requested"
    }
}
