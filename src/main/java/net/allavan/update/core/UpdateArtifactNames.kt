package net.allavan.update.core

/** APK 暂存目录名。 */
const val UPDATE_CACHE_DIR_NAME = "app_update"

/** APK 文件名约定：`allavan-<buildNumber>.apk`。 */
fun updateArtifactFileName(buildNumber: Long): String = "allavan-$buildNumber.apk"

/**
 * Matches only names built by updateArtifactFileName; group 1 holds the build number, e.g.
 * "allavan-42.apk" gives "42".
 */
val UPDATE_ARTIFACT_FILENAME_REGEX = Regex("^allavan-(\\d+)\\.apk$")
