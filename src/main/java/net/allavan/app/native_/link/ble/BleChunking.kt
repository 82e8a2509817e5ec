package net.allavan.app.native_.link.ble

import java.io.ByteArrayOutputStream

/**
 * Per-write framing for chunked BLE transfers.
 *
 * Header format (2 bytes):
 *   byte0 = chunkIdx % 256
 *   byte1 = isLast (0x00 / 0x01)
 *
 * An empty frame is sent as a single header-only chunk marked last.
 */
object BleChunking {
    /** Per-chunk wire header: idx (mod 256) + isLast flag. */
    const val HEADER_LEN = 2

    /** Split one frame into chunks of at most [maxChunkBytes] bytes, header included. */
    fun split(
        frame: ByteArray,
        maxChunkBytes: Int,
    ): List<ByteArray> {
        require(maxChunkBytes > HEADER_LEN) { "maxChunkBytes must leave room for the 2-byte header" }
        // With maxChunkBytes 20 there are 18 payload bytes, so a 40-byte frame becomes chunks of
        // 20, 20 and 6 bytes.
        val payloadMax = maxChunkBytes - HEADER_LEN
        // Header-only chunk with index 0 marked last; the Reassembler returns an empty frame for
        // it.
        if (frame.isEmpty()) return listOf(byteArrayOf(0, 1))
        val out = ArrayList<ByteArray>((frame.size + payloadMax - 1) / payloadMax)
        var offset = 0
        var idx = 0
        while (offset < frame.size) {
            val len = minOf(payloadMax, frame.size - offset)
            val isLast = offset + len >= frame.size
            val chunk = ByteArray(HEADER_LEN + len)
            // The index wraps at 256, so frames of more than 256 chunks reuse indices; the
            // Reassembler wraps the same way.
            chunk[0] = (idx and 0xFF).toByte()
            chunk[1] = if (isLast) 1 else 0
            System.arraycopy(frame, offset, chunk, HEADER_LEN, len)
            out.add(chunk)
            offset += len
            idx += 1
        }
        return out
    }

    /**
     * Reassembles chunks produced by [split]. A chunk with an unexpected index
     * discards the buffered data; if that chunk has index 0 it starts a new
     * frame, otherwise it is dropped.
     */
    class Reassembler {
        private val buffer = ByteArrayOutputStream()
        private var expectedSeq = 0

        /**
         * Consume one inbound chunk; return the assembled frame when the
         * isLast chunk arrives, else null. Malformed (<2 bytes) → null.
         */
        fun offer(chunk: ByteArray): ByteArray? {
            if (chunk.size < HEADER_LEN) return null
            val idx = chunk[0].toInt() and 0xFF
            // Any flag value other than 1 counts as not last.
            val isLast = chunk[1].toInt() == 1
            if (idx != expectedSeq) {
                reset()
                // A missing or out-of-order chunk loses the whole frame; only a new index 0 starts
                // assembly again.
                if (idx != 0) return null
            }
            buffer.write(chunk, HEADER_LEN, chunk.size - HEADER_LEN)
            // Wraps after 255 to match the sender's index.
            expectedSeq = (idx + 1) and 0xFF
            if (!isLast) return null
            val frame = buffer.toByteArray()
            reset()
            return frame
        }

        fun reset() {
            buffer.reset()
            expectedSeq = 0
        }
    }
}
