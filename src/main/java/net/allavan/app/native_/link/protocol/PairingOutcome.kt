package net.allavan.app.native_.link.protocol

/**
 * Terminal result of the pairing protocol.
 */
sealed interface PairingOutcome {
    /** Pairing completed. [payload] may be null. */
    data class Success(
        val kLink: ByteArray,
        val payload: SealedCodePayload?,
    ) : PairingOutcome

    /** Pairing ended without a working link. */
    data class Failure(val error: PairingError) : PairingOutcome
}
