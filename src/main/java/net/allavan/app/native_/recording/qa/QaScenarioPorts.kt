package net.allavan.app.native_.recording.qa

/**
 * Ports used by [QaUiTestRecordingScenario].
 *
 * Methods are `suspend` for the start/stop boundary, plain for clock + marker writes.
 */
interface QaScenarioPorts {
    /** Current time in millis, used for marker timestamps. */
    fun nowMs(): Long

    /** Whether the runtime preconditions are met. */
    fun preconditionsReady(): Boolean

    /**
     * Starts recording. Returns the new `recording_id` on success; throws on start failure so the
     * scenario writes a `failed` marker.
     */
    suspend fun startRecording(): String

    /** Stops recording. Throws on stop failure so the scenario writes a `failed` marker. */
    suspend fun stopRecording(recordingId: String)

    /** Snapshot of segments collected so far. */
    fun collectedSegments(): List<QaSegment>

    /** Events recorded during the run. */
    fun collectedEvents(): List<QaEvent>

    /** Persists the marker. */
    fun writeMarker(marker: QaScenarioMarker)
}
