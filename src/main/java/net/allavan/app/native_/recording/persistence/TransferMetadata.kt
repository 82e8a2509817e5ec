package net.allavan.app.native_.recording.persistence

/**
 * 音频侧车元数据。
 *
 * 每个字段均为可空，写入时 null → JSONObject.NULL，读取时缺字段 → null。
 */
data class TransferMetadata(
    val schemaVersion: Int? = null,
    val tenantId: String? = null,
    val vaultId: String? = null,
    val captureTimezone: String? = null,
    val source: String? = null,
    val captureMode: String? = null,
    /**
     * 分割原因；null 表示未分割。
     */
    val splitReason: String? = null,
    /**
     * 本段前的静音时长（ms）。
     */
    val silenceMsBeforeCut: Long? = null,
    val sessionStartedAt: String? = null,
    val userId: String? = null,
    val liveSessionId: String? = null,
    val segmentIndex: Int? = null,
    val segmentState: RecordingSegmentState? = null,
    val segmentStartedAt: String? = null,
    val segmentFinalizedAt: String? = null,
    val sourceDeviceId: String? = null,
    val localGrantRevision: Long? = null,
)
