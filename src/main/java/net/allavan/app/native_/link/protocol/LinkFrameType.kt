package net.allavan.app.native_.link.protocol

/**
 * Control-plane frame types carried over the link transport, one byte on the wire.
 *
 * Bytes `1..8` are the pairing frames; bytes `17..19` are the reconnect family.
 */
enum class LinkFrameType(val wire: Int) {
    HELLO_INITIATOR(1),
    HELLO_RESPONDER(2),
    SAS_CONFIRM(3),
    SEALED_CODE(4),
    CODE_ACK(5),
    LINK_ERROR(6),
    REVEAL_INITIATOR(7),
    REVEAL_RESPONDER(8),
    /**
     * Wire bytes 9 to 16 are unassigned, so fromWire returns null for them.
     */
    RECONNECT_CHALLENGE(17),
    RECONNECT_RESPONSE(18),
    RECONNECT_CONFIRM(19);

    companion object {
        /**
         * Wire values must stay unique, or associateBy keeps only the last entry.
         */
        private val BY_WIRE = entries.associateBy { it.wire }

        fun fromWire(wire: Int): LinkFrameType? = BY_WIRE[wire]
    }
}
