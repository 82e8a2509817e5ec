package net.allavan.app.wear.pairing

import net.allavan.app.native_.link.protocol.PairingOutcome

/**
 * When peerId is null, the outcome is a LINK_LOST failure.
 */
data class WatchPairingRun(
    val outcome: PairingOutcome,

    /** Fingerprint of the peer address, or null when no peer address was available. */
    val peerId: String?,
)
