package net.allavan.app.native_.link.protocol

import net.allavan.app.native_.link.transport.LinkClosedException
import net.allavan.app.native_.link.transport.LinkTransport

/**
 * Receives the next frame and insists on [type], mapping a peer `LINK_ERROR` to
 * the error it names.
 *
 * A `LINK_ERROR` is the peer aborting, so it surfaces as the peer's own
 * [PairingError]; a missing or unknown error code becomes
 * [PairingError.PROTOCOL_VIOLATION]. A closed link and end-of-stream both
 * become [PairingError.LINK_LOST].
 */
internal suspend fun LinkTransport.expect(
    type: LinkFrameType,
    timeoutMillis: Long,
): LinkFrame {
    val frame =
        try {
            receive(timeoutMillis)
        } catch (_: LinkClosedException) {
            throw ProtocolAbort(PairingError.LINK_LOST)
        }
            ?: throw ProtocolAbort(PairingError.LINK_LOST)

    if (frame.type == LinkFrameType.LINK_ERROR) {
        // Only the first payload byte counts, masked to 0..255 so a high byte is not negative; an
        // empty payload gives null.
        val code = frame.payload.firstOrNull()?.toInt()?.and(0xFF)
        throw ProtocolAbort(code?.let { PairingError.fromWire(it) } ?: PairingError.PROTOCOL_VIOLATION)
    }
    // This check comes after the LINK_ERROR check, so a peer abort reports its own error even when
    // another frame type was expected.
    if (frame.type != type) {
        throw ProtocolAbort(PairingError.PROTOCOL_VIOLATION)
    }
    return frame
}

/** Sends a frame, folding a dead link into [PairingError.LINK_LOST]. */
internal suspend fun LinkTransport.sendOrAbort(frame: LinkFrame) {
    try {
        send(frame)
    } catch (_: LinkClosedException) {
        throw ProtocolAbort(PairingError.LINK_LOST)
    }
}

/**
 * Best-effort delivery of an in-band abort; any send failure is ignored.
 */
internal suspend fun LinkTransport.sendError(error: PairingError) {
    runCatching {
        // The error is sent as the low byte of wireCode, which expect reads back with the 0xFF
        // mask.
        send(LinkFrame(LinkFrameType.LINK_ERROR, byteArrayOf(error.wireCode.toByte())))
    }
}
