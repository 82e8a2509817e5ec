/*
 * Lists terminal recording failures, each paired with a stable wire string that fromWire maps back
 * to its constant.
 */
package net.allavan.app.native_.recording.model

/** Terminal-failure reasons. See [CloseReason] for enum-vs-wire rationale. */
enum class FailureReason(val wire: String) {
    PermissionRevoked("permissionRevoked"),
    LowStorageFatal("lowStorageFatal"),
    BackoffExhausted("backoffExhausted"),
    MediaServicesUnrecoverable("mediaServicesUnrecoverable"),
    InterruptedAndKilled("interruptedAndKilled"),
    UnknownTermination("unknownTermination");

    companion object {
        /**
         * Scans entries in order; an unknown string throws NoSuchElementException rather than
         * returning null.
         */
        fun fromWire(s: String): FailureReason = entries.first { it.wire == s }
    }
}
