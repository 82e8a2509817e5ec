package net.allavan.app.native_.link.transport

import java.util.concurrent.atomic.AtomicBoolean

import net.allavan.app.native_.link.protocol.FrameDecode
import net.allavan.app.native_.link.protocol.LinkFrame
import net.allavan.app.native_.link.protocol.LinkFrameType
import net.allavan.app.native_.link.protocol.PairingError

/**
 * **Apply once:** while [armed] is true and the inbound bytes decode as
 * [FrameDecode.VersionMismatch], deliver one [LinkFrameType.LINK_ERROR] with
 * [PairingError.PEER_VERSION_UNSUPPORTED] and set [armed] false.
 * Any successfully decoded frame also disarms it.
 * [FrameDecode.Malformed] is dropped.
 */
class InboundFrameRouter(
    private val deliverInbound: (LinkFrame) -> Unit,
) {
    private val armed = AtomicBoolean(true)

    fun route(wire: ByteArray) {
        when (val decode = LinkFrame.decode(wire)) {
            // Malformed input is dropped without disarming.
            FrameDecode.Malformed -> Unit
            is FrameDecode.VersionMismatch -> {
                // compareAndSet lets only one caller deliver LINK_ERROR. Later mismatches are
                // dropped silently.
                if (armed.compareAndSet(true, false)) {
                    deliverInbound(
                        LinkFrame(
                            LinkFrameType.LINK_ERROR,
                            byteArrayOf(PairingError.PEER_VERSION_UNSUPPORTED.wireCode.toByte()),
                        ),
                    )
                }
            }
            is FrameDecode.Ok -> {
                // After any good frame, a later version mismatch is dropped, not reported.
                armed.set(false)
                deliverInbound(decode.frame)
            }
        }
    }
}
