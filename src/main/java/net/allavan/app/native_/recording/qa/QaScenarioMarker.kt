/*
 * Defines the marker's content and serialises it to a JSON object string with snake_case keys.
 * schema_version, run_id and status are always written. The segments and events arrays are also
 * always written, as empty arrays when their lists are empty. QaMarkerFile writes this string to
 * disk.
 */
package net.allavan.app.native_.recording.qa

import org.json.JSONArray
import org.json.JSONObject

/**
 * QA 场景 marker。
 */
data class QaScenarioMarker(
    val schemaVersion: Int = 1,
    val runId: String,
    /** 场景状态,如 "completed"。 */
    val status: String,
    val recordingId: String? = null,
    val startedAtMs: Long? = null,
    val endedAtMs: Long? = null,
    val segments: List<QaSegment> = emptyList(),
    val events: List<QaEvent> = emptyList(),
    /** 场景失败原因码。 */
    val errorCode: String? = null,
)

private const val LOG_TAG = "QaScenarioMarker"

/**
 * Serialise the marker to its JSON shape.
 *
 * Keys are **snake_case**. Optional fields are emitted only when non-null so the file stays compact.
 */
fun QaScenarioMarker.toJson(): String {
    val root = JSONObject()
    root.put("schema_version", schemaVersion)
    root.put("run_id", runId)
    root.put("status", status)
    if (recordingId != null) root.put("recording_id", recordingId)
    if (startedAtMs != null) root.put("started_at_ms", startedAtMs)
    if (endedAtMs != null) root.put("ended_at_ms", endedAtMs)

    val segmentsArray = JSONArray()
    for (segment in segments) {
        val entry = JSONObject()
        entry.put("segment_id", segment.segmentId)
        entry.put("size_bytes", segment.sizeBytes)
        // A segment built by QaRecoveryProbe has durationMs null, so its entry carries only
        // segment_id and size_bytes.
        if (segment.durationMs != null) entry.put("duration_ms", segment.durationMs)
        if (segment.longestSpeechMs != null) entry.put("longest_speech_ms", segment.longestSpeechMs)
        segmentsArray.put(entry)
    }
    root.put("segments", segmentsArray)

    val eventsArray = JSONArray()
    for (event in events) {
        val entry = JSONObject()
        entry.put("name", event.name)
        // ts is a Double. org.json rejects NaN or infinite values with JSONException, which makes
        // the whole serialisation fail.
        entry.put("ts", event.ts)
        eventsArray.put(entry)
    }
    root.put("events", eventsArray)

    if (errorCode != null) root.put("error_code", errorCode)

    // toString gives compact JSON with no indentation or line breaks.
    return root.toString()
}
