package net.allavan.app.native_.sweeper

/**
 * A cleanup decision produced by a [CleanupHandler]. Pure value.
 */
internal data class CleanupDecision(
    val entityKind: String,
    val reason: String,
    val path: String,
    /** Bytes the handler expects reclaiming this would free. */
    val estimatedBytes: Long,
    val action: CleanupAction,
)
