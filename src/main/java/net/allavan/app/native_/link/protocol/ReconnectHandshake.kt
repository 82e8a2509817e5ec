package net.allavan.app.native_.link.protocol

import java.security.SecureRandom

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import net.allavan.app.native_.link.crypto.SasCode
import net.allavan.app.native_.link.transport.LinkTransport

/**
 * Reconnect proof over an EXISTING [LinkTransport]. Both sides hold K_link;
 * nonces are 128-bit; the MAC is HMAC-SHA-256 proving K_link possession
 * without exposing K_link; both MACs are verified in constant time. Success
 * yields K_session via [SasCode.kSession].
 *
 * Split per role:
 *  - [asWatch] drives the watch side: sends challenge `c`, verifies the phone
 *    MAC, sends its own, returns K_session.
 *  - [asPhone] drives the phone side: answers with `pn` + MAC, verifies the
 *    watch MAC, returns K_session.
 */
object ReconnectHandshake {

    const val DEFAULT_TIMEOUT_MILLIS: Long = 10_000L

    private const val MAC_LEN = 32
    private val LABEL_PHONE = "allavan-link-v1/reconnect-p".toByteArray(Charsets.US_ASCII)
    private val LABEL_WATCH = "allavan-link-v1/reconnect-w".toByteArray(Charsets.US_ASCII)

    /** Watch side. Returns K_session on success, null on (typed-ERROR'd) failure. */
    suspend fun asWatch(
        transport: LinkTransport,
        kLink: ByteArray,
        random: SecureRandom = SecureRandom(),
        timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS,
    ): ByteArray? = try {
        val c = ByteArray(ProtocolConstants.NONCE_LEN).also(random::nextBytes)
        transport.sendOrAbort(
            LinkFrame(
                LinkFrameType.RECONNECT_CHALLENGE,
                c,
            ),
        )
        val response = transport.expect(
            LinkFrameType.RECONNECT_RESPONSE,
            timeoutMillis,
        )
        // The response is exactly 48 bytes: pn (16) then MAC (32). The exact check keeps the
        // copyOfRange calls below in bounds.
        if (response.payload.size != ProtocolConstants.NONCE_LEN + MAC_LEN) {
            throw ProtocolAbort(PairingError.PROTOCOL_VIOLATION)
        }
        val pn = response.payload.copyOfRange(0, ProtocolConstants.NONCE_LEN)
        val phoneMac = response.payload.copyOfRange(ProtocolConstants.NONCE_LEN, ProtocolConstants.NONCE_LEN + MAC_LEN)

        // The phone label and the (c, pn) order must match asPhone exactly. Labels differ per
        // direction, so a phone MAC is never accepted as a watch confirm.
        val expected = mac(kLink, LABEL_PHONE, c, pn)
        if (!constantTimeEquals(phoneMac, expected)) {
            throw ProtocolAbort(PairingError.PROTOCOL_VIOLATION) // MAC mismatch
        }

        // Watch's own proof over pn and c.
        val confirmMac = mac(kLink, LABEL_WATCH, pn, c)
        // This is sent only after the phone has proved K_link, so the watch never proves itself to
        // a peer that has not.
        transport.sendOrAbort(
            LinkFrame(
                LinkFrameType.RECONNECT_CONFIRM,
                confirmMac,
            ),
        )
        // Both sides pass (kLink, c, pn) in this order, so they derive the same K_session.
        SasCode.kSession(kLink, c, pn)
    } catch (abort: ProtocolAbort) {
        transport.sendError(abort.error)
        null
    }

    /** Phone side. Returns K_session on success, null on (typed-ERROR'd) failure. */
    suspend fun asPhone(
        transport: LinkTransport,
        kLink: ByteArray,
        random: SecureRandom = SecureRandom(),
        timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS,
    ): ByteArray? = try {
        val challenge = transport.expect(
            LinkFrameType.RECONNECT_CHALLENGE,
            timeoutMillis,
        )
        // The challenge must be exactly 16 bytes to match the watch's nonce.
        if (challenge.payload.size != ProtocolConstants.NONCE_LEN) {
            throw ProtocolAbort(PairingError.PROTOCOL_VIOLATION)
        }
        val c = challenge.payload
        val pn = ByteArray(ProtocolConstants.NONCE_LEN).also(random::nextBytes)
        val response = mac(kLink, LABEL_PHONE, c, pn)
        transport.sendOrAbort(
            LinkFrame(
                LinkFrameType.RECONNECT_RESPONSE,
                pn + response,
            ),
        )

        val confirm = transport.expect(
            LinkFrameType.RECONNECT_CONFIRM,
            timeoutMillis,
        )
        if (confirm.payload.size != MAC_LEN) {
            throw ProtocolAbort(PairingError.PROTOCOL_VIOLATION)
        }
        val expectedWatch = mac(kLink, LABEL_WATCH, pn, c)
        if (!constantTimeEquals(confirm.payload, expectedWatch)) {
            throw ProtocolAbort(PairingError.PROTOCOL_VIOLATION) // watch MAC mismatch
        }
        SasCode.kSession(kLink, c, pn)
    } catch (abort: ProtocolAbort) {
        transport.sendError(abort.error)
        null
    }

    /**
     * Both nonces are fixed at 16 bytes, so label, first and second concatenate without ambiguity.
     */
    private fun mac(kLink: ByteArray, label: ByteArray, first: ByteArray, second: ByteArray): ByteArray {
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(SecretKeySpec(kLink, ALGORITHM))
        mac.update(label)
        mac.update(first)
        mac.update(second)
        return mac.doFinal() // always 32 bytes
    }

    /**
     * MessageDigest.isEqual returns false when lengths differ. Its timing does not depend on where
     * bytes differ.
     */
    private fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean =
        java.security.MessageDigest.isEqual(a, b)

    private const val ALGORITHM = "HmacSHA256"
}
