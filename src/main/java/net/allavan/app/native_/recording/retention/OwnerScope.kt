package net.allavan.app.native_.recording.retention

/**
 * Identifies the owner (tenant, vault and user) of a recording.
 */
data class OwnerScope(
    val tenantId: String,
    val vaultId: String,
    val userId: String,
) {
    /**
     * Returns a three-segment key (`tenantId|vaultId|userId`).
     */
    val key: String get() = "$tenantId|$vaultId|$userId"

    companion object {
        /**
         * Attempts to construct an [OwnerScope] from raw path segments.
         * Returns null when any component is null or blank.
         */
        fun of(tenantId: String?, vaultId: String?, userId: String?): OwnerScope? {
            // Blank strings are rejected along with null, so every key has three non-empty
            // segments, such as "t1|v1|u1". isNullOrBlank also smart-casts the arguments to
            // String.
            return if (!tenantId.isNullOrBlank() && !vaultId.isNullOrBlank() && !userId.isNullOrBlank()) {
                OwnerScope(tenantId, vaultId, userId)
            } else {
                null
            }
        }
    }
}
