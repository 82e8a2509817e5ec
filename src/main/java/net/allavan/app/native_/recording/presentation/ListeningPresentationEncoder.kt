/*
 * Turns a ListeningPresentationSnapshot into a string-keyed map, writing the revision as a decimal
 * string and the phase as its wire value.
 */
package net.allavan.app.native_.recording.presentation

object ListeningPresentationEncoder {
    /**
     * lastInterruption is always written as null; every other entry copies a snapshot field as is,
     * nulls included.
     */
    fun toMap(snapshot: ListeningPresentationSnapshot): Map<String, Any?> = mapOf(
        "revision" to snapshot.revision.toString(),
        "state" to snapshot.phase.wire,
        "activeRecordingId" to snapshot.activeRecordingId,
        "listeningSessionId" to snapshot.listeningSessionId,
        "sessionStartedAtMs" to snapshot.sessionStartedAtMs,
        "lastSessionStartedAtMs" to snapshot.lastSessionStartedAtMs,
        "accumulatedRecordingMs" to snapshot.accumulatedRecordingMs,
        "recordingRunningSinceMs" to snapshot.recordingRunningSinceMs,
        "lastInterruption" to null,
    )
}
