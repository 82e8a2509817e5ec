/*
 * Retention status counters tagged with scope generation and revision, flattened into a
 * string-keyed map by toMap.
 */
package net.allavan.app.native_.recording.retention

data class RetentionStatusSnapshot(
    val scopeGeneration: Int,
    val revision: Long,
    val pendingUploadCount: Int,
    val pendingPurgeCount: Int,
    val blockedCount: Int,
    val unresolvedOwnerCount: Int,
    val lastSuccessfulSyncAtMs: Long?
) {
    /**
     * buildMap keeps insertion order, so keys come out in the order they are put.
     */
    fun toMap(): Map<String, Any> = buildMap {
        put("scopeGeneration", scopeGeneration)
        put("revision", revision)
        put("pendingUploadCount", pendingUploadCount)
        put("pendingPurgeCount", pendingPurgeCount)
        put("blockedCount", blockedCount)
        put("unresolvedOwnerCount", unresolvedOwnerCount)
        // A null sync time leaves the key out, since Map<String, Any> cannot hold null values.
        lastSuccessfulSyncAtMs?.let { put("lastSuccessfulSyncAtMs", it) }
    }
}
