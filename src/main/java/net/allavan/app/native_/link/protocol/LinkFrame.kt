package net.allavan.app.native_.link.protocol

/**
 * The link transport frame: `1B version || 1B type || 2B length(BE) || payload`.
 *
 * Pure codec — no Android dependencies; [encode]/[decode] are byte-exact
 * and round-trip. A version mismatch is reported as
 * [FrameDecode.VersionMismatch] instead of a generic malformed-frame result.
 */
data class LinkFrame(
    val type: LinkFrameType,
    val payload: ByteArray
) {
    fun encode(): ByteArray {
        // 0xFFFF is the largest value the 2-byte length field holds. A larger payload throws
        // IllegalArgumentException.
        require(payload.size <= MAX_PAYLOAD) { "link frame payload exceeds $MAX_PAYLOAD bytes" }
        val out = ByteArray(HEADER_LEN + payload.size)
        out[0] = VERSION.toByte()
        out[1] = type.wire.toByte()
        // Big-endian length, so a 300-byte payload writes 0x01 then 0x2C.
        out[2] = ((payload.size shr 8) and 0xFF).toByte()
        out[3] = (payload.size and 0xFF).toByte()
        System.arraycopy(payload, 0, out, HEADER_LEN, payload.size)
        return out
    }

    /**
     * Arrays are compared by content, because default array equality compares references.
     */
    override fun equals(other: Any?): Boolean =
        this === other || (other is LinkFrame && type == other.type && payload.contentEquals(other.payload))

    override fun hashCode(): Int = 31 * type.hashCode() + payload.contentHashCode()

    /**
     * Only the payload size is printed, never the payload bytes.
     */
    override fun toString(): String = "LinkFrame(type=$type, payloadSize=${payload.size})"

    companion object {
        const val VERSION: Int = 2

        const val HEADER_LEN: Int = 4

        const val MAX_PAYLOAD: Int = 0xFFFF

        fun decode(bytes: ByteArray): FrameDecode {
            if (bytes.size < HEADER_LEN) return FrameDecode.Malformed
            val version = bytes[0].toInt() and 0xFF
            val length = ((bytes[2].toInt() and 0xFF) shl 8) or (bytes[3].toInt() and 0xFF)
            // The length must match exactly. Trailing bytes and missing bytes both fail, so one
            // array holds exactly one frame.
            val lengthConsistent = bytes.size == HEADER_LEN + length
            if (version != VERSION) {
                // A version mismatch is only reported when the rest of the
                // envelope is intact — a truncated datagram with a byte that
                // merely looks like a version is just malformed.
                return if (lengthConsistent) FrameDecode.VersionMismatch(version) else FrameDecode.Malformed
            }
            // An unknown type byte is rejected before the length check, and both cases give
            // Malformed.
            val type = LinkFrameType.fromWire(bytes[1].toInt() and 0xFF) ?: return FrameDecode.Malformed
            if (!lengthConsistent) return FrameDecode.Malformed
            return FrameDecode.Ok(LinkFrame(type, bytes.copyOfRange(HEADER_LEN, bytes.size)))
        }
    }
}
