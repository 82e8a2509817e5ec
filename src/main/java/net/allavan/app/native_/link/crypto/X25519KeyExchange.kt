package net.allavan.app.native_.link.crypto

import java.security.SecureRandom

import org.bouncycastle.math.ec.rfc7748.X25519

/**
 * X25519 ECDH (RFC 7748) for the allavan-link roundtrip, backed by Bouncy
 * Castle's `X25519`.
 *
 * All keys and the shared secret are the 32-byte little-endian u-coordinate
 * encoding defined by RFC 7748.
 */
object X25519KeyExchange {
    const val KEY_SIZE = 32

    /** Generates a fresh, clamped X25519 keypair using [random]. */
    fun generate(random: SecureRandom = SecureRandom()): X25519KeyPair {
        val priv = ByteArray(KEY_SIZE)
        random.nextBytes(priv)
        // RFC 7748 scalar clamping.
        priv[0] = (priv[0].toInt() and 0xF8).toByte()
        // Clears bit 255 and sets bit 254.
        priv[31] = ((priv[31].toInt() and 0x7F) or 0x40).toByte()
        // The key pair holds this same priv array.
        return X25519KeyPair(priv, publicFromPrivate(priv))
    }

    /** The 32-byte public key for a 32-byte [privateKey]. */
    fun publicFromPrivate(privateKey: ByteArray): ByteArray {
        require(privateKey.size == KEY_SIZE) { "x25519 private key must be 32 bytes" }
        val pub = ByteArray(KEY_SIZE)
        X25519.scalarMultBase(privateKey, 0, pub, 0)
        return pub
    }

    /**
     * X25519 shared secret from our 32-byte [privateKey] and the peer's 32-byte
     * [peerPublicKey], or `null` when the agreement fails.
     */
    fun sharedSecret(
        privateKey: ByteArray,
        peerPublicKey: ByteArray,
    ): ByteArray? {
        // A wrong-size input throws. Null is returned only when the agreement itself fails.
        require(privateKey.size == KEY_SIZE) { "x25519 private key must be 32 bytes" }
        require(peerPublicKey.size == KEY_SIZE) { "x25519 public key must be 32 bytes" }
        val shared = ByteArray(KEY_SIZE)
        // On a false result the output buffer is dropped, so the caller never receives it.
        if (!X25519.calculateAgreement(privateKey, 0, peerPublicKey, 0, shared, 0)) return null
        return shared
    }
}
