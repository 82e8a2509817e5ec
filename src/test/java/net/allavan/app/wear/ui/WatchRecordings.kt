/*
 * Shared fixtures for the UI tests. One puts the watch into the paired state without running
 * pairing, and the other lays down a finished recording segment with its metadata sidecar, so
 * screens that list or play recordings have data. Both write into the given context's app storage,
 * and the tests call them between watch.boot and watch.launch.
 */
package net.allavan.app.wear.ui

import android.content.Context
import java.io.File
import java.time.Instant
import java.util.Base64
import net.allavan.app.native_.auth.AuthSession
import net.allavan.app.native_.link.session.WatchSessionState
import net.allavan.app.native_.recording.persistence.RecordingSegmentState
import net.allavan.app.native_.recording.persistence.TransferMetadata
import net.allavan.app.native_.recording.persistence.TransferMetadataSidecar
import net.allavan.app.wear.pairing.SharedPrefsWatchSessionStore
import net.allavan.app.wear.session.WatchSessionMachineHolder

/** Stores a session for tenant-1 / vault-1 as pairing stores it, so the watch starts paired. */
internal fun storePairedSession(context: Context) {
    // Builds a token whose middle dot-separated part is the base64url claims JSON, the part read
    // by defaultVaultId in PairingTest.
    val claims = Base64.getUrlEncoder().encodeToString("""{"sub":"user-1","default_vault_id":"vault-1"}""".toByteArray())
    WatchSessionMachineHolder.authManager(context).store(
        AuthSession("h.$claims.s", "rt", Instant.now().plusSeconds(3600), "http://127.0.0.1:9", "direct", "dp1", "tenant-1"),
    )
    // The auth session and the SessionActive state are stored separately, and both writes are made
    // here.
    SharedPrefsWatchSessionStore(context).write(WatchSessionState.SessionActive)
}

/**
 * Writes a finished segment as the recording pipeline leaves it: filesDir/Recordings/<recordingId>/segments/<epochMs>.aac
 * ([bytes] of audio, 32 bytes a millisecond) with its sidecar. Times are UTC ISO-8601.
 */
internal fun writeSegment(
    context: Context,
    recordingId: String,
    liveSessionId: String,
    index: Int,
    startedAt: String,
    finalizedAt: String,
    bytes: Int = 32_000,
): File {
    val started = Instant.parse(startedAt)
    // The file is named for its start time in epoch milliseconds, and the sidecar below shares
    // that stem with a .meta extension.
    val segment = File(context.filesDir, "Recordings/$recordingId/segments/${started.toEpochMilli()}.aac")
    segment.parentFile!!.mkdirs()
    // Fills the audio with a repeating 0..6 byte pattern; the default 32_000 bytes is one second
    // at 32 bytes a millisecond.
    segment.writeBytes(ByteArray(bytes) { (it % 7).toByte() })
    // The modified time is set back to the segment's start; WRecordingsPagesTest moves it into the
    // future to make a file look as if it is still being written.
    segment.setLastModified(started.toEpochMilli())
    TransferMetadataSidecar.write(
        File(segment.parentFile, "${started.toEpochMilli()}.meta"),
        TransferMetadata(
            schemaVersion = 1,
            tenantId = "tenant-1",
            vaultId = "vault-1",
            captureTimezone = "UTC",
            source = "android_watch",
            liveSessionId = liveSessionId,
            segmentIndex = index,
            segmentState = RecordingSegmentState.UploadReady,
            segmentStartedAt = startedAt,
            segmentFinalizedAt = finalizedAt,
        ),
    )
    return segment
}
