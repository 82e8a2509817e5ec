package net.allavan.app.native_.recording.pipeline

/**
 * Carrier for the Live Session / capture identity the pipeline pins on
 * captured segments.
 *
 * All fields are nullable (except [localGrantRevision]) so the pipeline
 * can be driven before any identity has been provided.
 *
 * [captureTimezone] and [sessionStartedAtMs] carry the capture-time
 * timezone and the session-window start.
 */
internal data class PipelineSessionContext(
    val tenantId: String? = null,
    val vaultId: String? = null,
    val userId: String? = null,
    val captureTimezone: String? = null,
    val sessionStartedAtMs: Long? = null,
    val liveSessionId: String? = null,
    val localGrantRevision: Long = 0L,
)
