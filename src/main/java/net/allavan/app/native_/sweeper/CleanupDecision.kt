package net.allavan.app.native_.sweeper

/**
 * A cleanup decision produced by a [CleanupHandler]. Pure value.
 */
data class CleanupDecision(
    val entityKind: String,
    val reason: String,
    val path: String,
    /** Bytes the handler expects reclaiming this would free. */
    val sizeEstimateBytes: Long,
    val action: CleanupAction,
)
