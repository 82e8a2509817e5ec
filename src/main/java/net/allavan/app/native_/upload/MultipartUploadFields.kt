package net.allavan.app.native_.upload

import java.io.File

/** The parts of one recording upload, as [MultipartFormDataBuilder] sends them. */
data class MultipartUploadFields(
    val fileData: File,
    val fileName: String,
    /** ISO-8601 UTC time the segment started. */
    val recordedAt: String,
    val format: String,
    val source: String,
    val captureTimezone: String?,
    /** JSON from [CaptureMetadataFactory]. */
    val captureMetadata: String,
)
