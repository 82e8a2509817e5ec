package net.allavan.app.native_.link.crypto

/**
 * An X25519 keypair. [privateKey] is the 32-byte private scalar, [publicKey]
 * the 32-byte u-coordinate. Treat [privateKey] as sensitive.
 */
class X25519KeyPair(
    val privateKey: ByteArray,
    val publicKey: ByteArray,
)
