package net.allavan.app.native_.recording.local

/**
 * Result envelope for a local recording action. Marshals to a flat map with a
 * `status` key, plus `code` and `message` on failure.
 */
sealed class LocalRecordingActionResult {
    abstract fun toMap(): Map<String, Any?>

    /**
     * This is a single shared instance, and its map carries only `status`.
     */
    object Uploaded : LocalRecordingActionResult() {
        override fun toMap(): Map<String, Any?> = mapOf("status" to "uploaded")
    }

    /**
     * Both strings are always present, so a failure map always has exactly three keys.
     */
    data class Failed(val reason: String, val displayMessage: String) : LocalRecordingActionResult() {
        override fun toMap(): Map<String, Any?> = mapOf(
            "status" to "failed",
            "code" to reason,
            "message" to displayMessage,
        )
    }
}
