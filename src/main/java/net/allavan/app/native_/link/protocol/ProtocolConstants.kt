package net.allavan.app.native_.link.protocol

/**
 * Wire and timing constants of the handshake.
 */
internal object ProtocolConstants {
    const val PUBLIC_KEY_LEN = 32

    const val NONCE_LEN = 16

    const val HELLO_INITIATOR_PAYLOAD_LEN = 32

    /**
     * The responder's hello payload is twice the initiator's 32 bytes.
     */
    const val HELLO_RESPONDER_PAYLOAD_LEN = 64

    /** Timeout for any single inbound step. */
    const val DEFAULT_STEP_TIMEOUT_MILLIS = 90_000L
}
