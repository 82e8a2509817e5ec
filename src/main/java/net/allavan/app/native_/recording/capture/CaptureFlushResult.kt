package net.allavan.app.native_.recording.capture

/**
 * 一次采集段 stop/flush 后的结果。
 *
 * | 字段              | 用途 |
 * |-------------------|------|
 * | `sizeBytes`       | 段大小（字节）。 |
 * | `frameCount`      | 帧数。 |
 */
internal data class CaptureFlushResult(
    val sizeBytes: Long,
    val frameCount: Long,
)
