package net.allavan.app.native_.link.protocol

/**
 * Pairing error codes, each with a one-byte wire code and a stable string code
 * for the bridge.
 */
enum class PairingError(
    /** One-byte wire code carried inside `LINK_ERROR`. */
    val wireCode: Int,
    /** Stable string code surfaced across the bridge. */
    val bridgeCode: String,
    /** Whether a fresh pairing attempt may succeed. */
    val retryable: Boolean,
    /** Whether this failure must destroy `k_link`. */
    val destroysKLink: Boolean
) {
    /**
     * Wire codes are stable on the wire. Code 2 is unassigned, so fromWire(2) returns null.
     */
    SAS_MISMATCH(1, "SAS_MISMATCH", retryable = false, destroysKLink = true),
    ADVERTISE_TIMEOUT(3, "ADVERTISE_TIMEOUT", retryable = true, destroysKLink = false),
    LINK_LOST(4, "LINK_LOST", retryable = true, destroysKLink = false),
    CODE_EXPIRED(5, "CODE_EXPIRED", retryable = true, destroysKLink = false),
    PROTOCOL_VIOLATION(6, "PROTOCOL_VIOLATION", retryable = true, destroysKLink = false),
    PEER_KEY_REJECTED(7, "PEER_KEY_REJECTED", retryable = false, destroysKLink = true),
    DEVICE_SESSION_FAILED(8, "DEVICE_SESSION_FAILED", retryable = true, destroysKLink = false),
    SAS_TIMEOUT(9, "SAS_TIMEOUT", retryable = true, destroysKLink = false),
    COMMITMENT_MISMATCH(10, "COMMITMENT_MISMATCH", retryable = false, destroysKLink = true),
    /**
     * This is the only code here that is neither retryable nor destroys k_link.
     */
    PEER_VERSION_UNSUPPORTED(11, "PEER_VERSION_UNSUPPORTED", retryable = false, destroysKLink = false),
    LOCAL_STORE_WRITE_FAILED(12, "LOCAL_STORE_WRITE_FAILED", retryable = true, destroysKLink = false);

    companion object {
        /**
         * Wire codes must stay unique, or associateBy keeps only the last entry. Unknown codes map
         * to null rather than throwing.
         */
        private val BY_WIRE = entries.associateBy { it.wireCode }

        fun fromWire(wireCode: Int): PairingError? = BY_WIRE[wireCode]
    }
}
