/*
 * Assembles an OkHttp multipart/form-data body: the audio file is attached as a file-backed part
 * typed audio/aac, and every other field is a plain text part.
 */
package net.allavan.app.native_.upload

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * `multipart/form-data` body of a recording upload: the audio in part `file`, then `recorded_at`,
 * `format`, `source`, `capture_timezone` (when known) and `capture_metadata`.
 */
object MultipartFormDataBuilder {
    fun build(fields: MultipartUploadFields): RequestBody {
        // Fails with FileNotFoundException when the path is missing or is not a regular file,
        // before any part is built.
        if (!fields.fileData.isFile) throw java.io.FileNotFoundException(fields.fileData.path)
        val builder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", fields.fileName, fields.fileData.asRequestBody("audio/aac".toMediaType()))
            .addFormDataPart("recorded_at", fields.recordedAt)
            .addFormDataPart("format", fields.format)
            .addFormDataPart("source", fields.source)
        // A null timezone leaves the part out entirely instead of sending an empty value.
        fields.captureTimezone?.let { builder.addFormDataPart("capture_timezone", it) }
        builder.addFormDataPart("capture_metadata", fields.captureMetadata)
        return builder.build()
    }
}
