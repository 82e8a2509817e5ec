package net.allavan.app.native_.link.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HKDF-SHA256 (RFC 5869) as HMAC-SHA256. Distinct fixed `info` labels keep
 * derived keys domain-separated from one another.
 *
 * Output is capped at 255 × [HASH_LEN] per RFC 5869 §2.3.
 */
object Hkdf {
    private const val ALGORITHM = "HmacSHA256"
    private const val HASH_LEN = 32

    /**
     * Derives [length] bytes of keying material from [ikm] + [salt] + [info] (an
     * ASCII domain label). Matching label + inputs produce identical keys.
     */
    fun derive(
        ikm: ByteArray,
        salt: ByteArray,
        info: String,
        length: Int,
    ): ByteArray = deriveRaw(ikm, salt, info.toByteArray(Charsets.US_ASCII), length)

    /** As [derive], but with raw [info] bytes. */
    fun deriveRaw(
        ikm: ByteArray,
        salt: ByteArray,
        info: ByteArray,
        length: Int,
    ): ByteArray {
        require(length > 0) { "hkdf length must be positive" }
        // The expand counter is one byte, so at most 255 blocks: 255 × 32 = 8160 bytes. A zero
        // length is rejected above.
        require(length <= 255 * HASH_LEN) { "hkdf length exceeds 255 hash blocks" }
        val prk = extract(salt, ikm)
        return expand(prk, info, length)
    }

    private fun extract(
        salt: ByteArray,
        ikm: ByteArray,
    ): ByteArray {
        // RFC 5869 §2.2: a zero-length salt means a salt of HASH_LEN zeros.
        val saltKey = if (salt.isEmpty()) ByteArray(HASH_LEN) else salt
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(SecretKeySpec(saltKey, ALGORITHM))
        return mac.doFinal(ikm)
    }

    private fun expand(
        prk: ByteArray,
        info: ByteArray,
        length: Int,
    ): ByteArray {
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(SecretKeySpec(prk, ALGORITHM))
        val okm = ByteArray(length)
        var previous = ByteArray(0)
        var offset = 0
        var counter = 1
        // Each block is T(i) = HMAC(PRK, T(i-1) || info || i). For example, length 40 takes all 32
        // bytes of T(1) and the first 8 of T(2), and ends with counter 3.
        while (offset < length) {
            mac.reset()
            mac.update(previous) // T(0) = empty
            mac.update(info)
            // For counters 128..255, toByte gives a negative Byte with the same bit pattern, so
            // 0x80..0xFF goes out unchanged.
            mac.update(counter.toByte()) // counter <= 255 guaranteed by the length cap
            previous = mac.doFinal()
            val n = minOf(previous.size, length - offset)
            System.arraycopy(previous, 0, okm, offset, n)
            offset += n
            counter++
        }
        return okm
    }
}
