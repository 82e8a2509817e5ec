/*
 * Holds one segment's start and end instants, start and close reasons, file path and optional
 * duration and size, and flattens them into a string-keyed map for transport.
 */
package net.allavan.app.native_.recording.model

import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * One recording segment, mapped to its wire shape (numeric segmentId,
 * ISO instants, wire-name reasons).
 */
data class RecordingSegment(
    val segmentId: Long,
    val startAt: Instant,
    val endAt: Instant?,
    val startReason: String,
    val closeReason: String?,
    val terminal: Boolean,
    val fileRelativePath: String,
    val durationMs: Long?,
    val sizeBytes: Long?,
) {
    /**
     * Keys match the property names; instants become ISO-8601 strings, and a null endAt stays null
     * rather than being formatted.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "segmentId" to segmentId,
        "startAt" to ISO_INSTANT.format(startAt),
        "endAt" to endAt?.let { ISO_INSTANT.format(it) },
        "startReason" to startReason,
        "closeReason" to closeReason,
        "terminal" to terminal,
        "fileRelativePath" to fileRelativePath,
        "durationMs" to durationMs,
        "sizeBytes" to sizeBytes,
    )

    companion object {
        // ISO_INSTANT prints in UTC with a trailing Z, and the formatter is immutable, so one
        // shared instance serves every call.
        private val ISO_INSTANT: DateTimeFormatter = DateTimeFormatter.ISO_INSTANT
    }
}
