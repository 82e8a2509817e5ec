package net.allavan.app.native_.link.protocol

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HMAC-SHA256 control-frame MACs for [LinkFrameType.SAS_CONFIRM] and
 * [LinkFrameType.CODE_ACK]. The key is `k_link`, with an explicit per-frame
 * ASCII label as domain separation.
 *
 * Payload layout (shared by both frames): `1B outcome || 32B mac`,
 * `mac = HMAC-SHA256(key = k_link, data = label || outcome_byte)`. The MAC is
 * checked with the constant-time `MessageDigest.isEqual`.
 */
object ControlFrameMac {
    private const val ALGORITHM = "HmacSHA256"

    const val MAC_LEN = 32
    /**
     * 1 outcome byte plus a 32-byte MAC gives 33 bytes.
     */
    const val PAYLOAD_LEN = 1 + MAC_LEN

    /**
     * Distinct labels stop a MAC made for one frame type from verifying as the other under the
     * same key and outcome.
     */
    private val LABEL_SAS_CONFIRM = "allavan-link-v1/sas-confirm".toByteArray(Charsets.US_ASCII)
    private val LABEL_CODE_ACK = "allavan-link-v1/code-ack".toByteArray(Charsets.US_ASCII)

    fun sasConfirmPayload(kLink: ByteArray, accepted: Boolean): ByteArray =
        payload(kLink, LABEL_SAS_CONFIRM, accepted)

    fun codeAckPayload(kLink: ByteArray, ok: Boolean): ByteArray =
        payload(kLink, LABEL_CODE_ACK, ok)

    /** `null` on malformed length/outcome or a MAC mismatch — never returns forged data. */
    fun readSasConfirm(kLink: ByteArray, payload: ByteArray): Boolean? =
        read(kLink, LABEL_SAS_CONFIRM, payload)

    fun readCodeAck(kLink: ByteArray, payload: ByteArray): Boolean? =
        read(kLink, LABEL_CODE_ACK, payload)

    private fun payload(kLink: ByteArray, label: ByteArray, flag: Boolean): ByteArray {
        val outcome: Byte = if (flag) 1 else 0
        val mac = mac(kLink, label, outcome)
        return byteArrayOf(outcome) + mac
    }

    private fun read(
        kLink: ByteArray,
        label: ByteArray,
        payload: ByteArray
    ): Boolean? {
        if (payload.size != PAYLOAD_LEN) return null
        val outcome = payload[0]
        // Only 0 and 1 are valid outcome bytes, so any other byte is rejected before a MAC is
        // computed.
        if (outcome != 0.toByte() && outcome != 1.toByte()) return null
        val expected = mac(kLink, label, outcome)
        val provided = payload.copyOfRange(1, PAYLOAD_LEN)
        // The comparison is constant-time, and any differing byte yields null.
        if (!MessageDigest.isEqual(provided, expected)) return null
        return outcome == 1.toByte()
    }

    private fun mac(kLink: ByteArray, label: ByteArray, outcome: Byte): ByteArray {
        // A new Mac per call means no Mac instance is shared between callers.
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(SecretKeySpec(kLink, ALGORITHM))
        // The label goes in before the outcome, and this order must match on both the writing and
        // the checking side.
        mac.update(label)
        mac.update(outcome)
        return mac.doFinal()
    }
}
