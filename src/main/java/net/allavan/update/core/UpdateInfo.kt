package net.allavan.update.core

/**
 * 一个可用版本的信息。
 *
 * [sizeBytes]/[sha256] 描述安装包；[releaseNotes] 为多语言 map。
 */
data class UpdateInfo(
    val version: String,
    val buildNumber: Long,
    val downloadUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val releasedAt: String,
    val releaseNotes: Map<String, String>,
)
