/*
 * String constants naming where an upload originates.
 */
package net.allavan.app.native_.upload

object UploadSource {
    const val ANDROID_WATCH = "android_watch"
    const val APP_DEFAULT = "app_default"
}
