/*
 * Remembers across launches whether the notification permission has already been requested, under
 * its own key in a preferences file shared with the record-audio flag.
 */
package net.allavan.app.wear.recording

import android.content.Context

/// 通知运行时权限申请一次性标记。
class WearNotificationPermissionRequestFlag(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun hasRequestedBefore(): Boolean = prefs.getBoolean(KEY_REQUESTED, false)

    fun markRequested() {
        // commit() writes synchronously, so the flag is stored before this returns.
        prefs.edit().putBoolean(KEY_REQUESTED, true).commit()
    }

    private companion object {
        const val PREFS_NAME = "app.allavan.wear.permission"
        const val KEY_REQUESTED = "wear_post_notifications_permission_requested"
    }
}
