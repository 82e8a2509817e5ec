package net.allavan.app.native_.link.protocol

/** Result of [LinkFrame.decode] — a version mismatch is distinguishable from generic malformation. */
sealed interface FrameDecode {
    data class Ok(val frame: LinkFrame) : FrameDecode

    /**
     * Covers a short buffer, an unknown type byte, or a length field that disagrees with the byte
     * count.
     */
    data object Malformed : FrameDecode

    /** Peer speaks a framing version other than [LinkFrame.VERSION]. */
    data class VersionMismatch(val peerVersion: Int) : FrameDecode
}
