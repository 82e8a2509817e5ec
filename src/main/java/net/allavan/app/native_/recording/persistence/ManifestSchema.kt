/*
 * Serializes a recording's manifest to and from a JSON string with org.json, writing each segment
 * as a nested object in list order. Timestamps are stored as ISO-8601 UTC text via ISO_INSTANT and
 * read back with Instant.parse. Nullable fields are left out of the output when null, and fromJson
 * treats a missing key or an explicit JSON null the same way. A toJson then fromJson round trip
 * therefore gives back the same field values.
 */
package net.allavan.app.native_.recording.persistence

import java.time.Instant
import java.time.format.DateTimeFormatter
import net.allavan.app.native_.recording.model.RecordingSegment
import org.json.JSONArray
import org.json.JSONObject

/**
 * schemaVersion defaults to CURRENT_SCHEMA_VERSION, so code building a fresh manifest need not set
 * it; fromJson instead keeps whatever version the JSON holds.
 */
data class ManifestSchema(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val recordingId: String,
    val createdAt: Instant,
    val endedAt: Instant?,
    val currentState: String,
    val failureReason: String?,
    val segments: List<RecordingSegment>,
    val lastWriteAt: Instant
) {
    fun toJson(): String {
        val obj = JSONObject()
        obj.put("schemaVersion", schemaVersion)
        obj.put("recordingId", recordingId)
        obj.put("createdAt", ISO_INSTANT.format(createdAt))
        if (endedAt != null) obj.put("endedAt", ISO_INSTANT.format(endedAt))
        obj.put("currentState", currentState)
        if (failureReason != null) obj.put("failureReason", failureReason)
        val segArr = JSONArray()
        // Segments are appended in list order, and fromJson rebuilds the list by array index, so
        // the order survives a round trip.
        for (seg in segments) {
            segArr.put(segmentToJson(seg))
        }
        obj.put("segments", segArr)
        obj.put("lastWriteAt", ISO_INSTANT.format(lastWriteAt))
        return obj.toString()
    }

    companion object {
        const val CURRENT_SCHEMA_VERSION = 1

        private val ISO_INSTANT: DateTimeFormatter = DateTimeFormatter.ISO_INSTANT

        fun fromJson(json: String): ManifestSchema {
            // A missing required key, a wrong value type or a malformed timestamp throws
            // (JSONException or DateTimeParseException) instead of yielding a partial manifest.
            val obj = JSONObject(json)
            return ManifestSchema(
                schemaVersion = obj.getInt("schemaVersion"),
                recordingId = obj.getString("recordingId"),
                createdAt = Instant.parse(obj.getString("createdAt")),
                endedAt = if (obj.has("endedAt") && !obj.isNull("endedAt")) {
                    Instant.parse(obj.getString("endedAt"))
                } else null,
                currentState = obj.getString("currentState"),
                failureReason = if (obj.has("failureReason") && !obj.isNull("failureReason")) {
                    obj.getString("failureReason")
                } else null,
                lastWriteAt = Instant.parse(obj.getString("lastWriteAt")),
                segments = run {
                    // getJSONArray requires the key, so a manifest without a segments key fails,
                    // while an empty array gives an empty list.
                    val arr = obj.getJSONArray("segments")
                    (0 until arr.length()).map { segmentFromJson(arr.getJSONObject(it)) }
                }
            )
        }

        /**
         * Follows the same rule as the manifest: endAt, closeReason, durationMs and sizeBytes are
         * written only when non-null.
         */
        internal fun segmentToJson(seg: RecordingSegment): JSONObject {
            return JSONObject().apply {
                put("segmentId", seg.segmentId)
                put("startAt", ISO_INSTANT.format(seg.startAt))
                if (seg.endAt != null) put("endAt", ISO_INSTANT.format(seg.endAt))
                put("startReason", seg.startReason)
                if (seg.closeReason != null) put("closeReason", seg.closeReason)
                put("terminal", seg.terminal)
                put("fileRelativePath", seg.fileRelativePath)
                if (seg.durationMs != null) put("durationMs", seg.durationMs)
                if (seg.sizeBytes != null) put("sizeBytes", seg.sizeBytes)
            }
        }

        /**
         * segmentId, startAt, startReason, terminal and fileRelativePath are required and throw if
         * missing; the four optional fields fall back to null.
         */
        internal fun segmentFromJson(o: JSONObject): RecordingSegment {
            return RecordingSegment(
                segmentId = o.getLong("segmentId"),
                startAt = Instant.parse(o.getString("startAt")),
                endAt = if (o.has("endAt") && !o.isNull("endAt")) {
                    Instant.parse(o.getString("endAt"))
                } else null,
                startReason = o.getString("startReason"),
                closeReason = if (o.has("closeReason") && !o.isNull("closeReason")) {
                    o.getString("closeReason")
                } else null,
                terminal = o.getBoolean("terminal"),
                fileRelativePath = o.getString("fileRelativePath"),
                durationMs = if (o.has("durationMs") && !o.isNull("durationMs")) {
                    o.getLong("durationMs")
                } else null,
                sizeBytes = if (o.has("sizeBytes") && !o.isNull("sizeBytes")) {
                    o.getLong("sizeBytes")
                } else null
            )
        }
    }
}
