package net.allavan.app.native_.link.crypto

import java.security.MessageDigest

/**
 * Secret derivations for the allavan-link roundtrip: transcript, commitment,
 * SAS and the `K_link` / `K_code` / `K_session` keys.
 */
object SasCode {
    const val KEY_LEN = 32
    const val COMMITMENT_LEN = 32

    /** A six-digit SAS, zero-padded so every value has the same shown width. */
    const val SAS_DIGITS = 6
    /**
     * 10^6 gives exactly SAS_DIGITS decimal digits.
     */
    const val SAS_MODULUS = 1_000_000L

    private const val INFO_K_LINK = "allavan-link-v1/k-link"
    private const val INFO_SAS = "allavan-link-v1/sas"
    private const val INFO_K_CODE = "allavan-link-v1/code-seal"
    private const val INFO_K_SESSION = "allavan-link-v1/session"
    private const val COMMIT_ALGORITHM = "SHA-256"
    private const val LABEL_COMMIT = "allavan-link-v1/commit"

    /**
     * Builds the binding transcript (`PK_initiator || PK_responder ||
     * nonce_initiator || nonce_responder`) that is used as the salt of the key
     * derivations, binding them to this exchange's public keys and nonces.
     */
    fun transcript(
        initiatorPublicKey: ByteArray,
        responderPublicKey: ByteArray,
        initiatorNonce: ByteArray,
        responderNonce: ByteArray,
    ): ByteArray {
        require(initiatorPublicKey.size == X25519KeyExchange.KEY_SIZE &&
            responderPublicKey.size == X25519KeyExchange.KEY_SIZE
        ) { "transcript public keys must be 32 bytes" }
        require(initiatorNonce.size == 16 &&
            responderNonce.size == 16,
        ) { "transcript nonces must be 16 bytes" }
        // Order is fixed by role, initiator then responder. Both sides must use the same order or
        // every derived key differs. Total size: 32 + 32 + 16 + 16 = 96 bytes.
        return initiatorPublicKey + responderPublicKey + initiatorNonce + responderNonce
    }

    /** `K_link = HKDF(ikm = shared, salt = transcript, label "allavan-link-v1/k-link")`. */
    fun kLink(
        shared: ByteArray,
        transcript: ByteArray,
    ): ByteArray = Hkdf.derive(shared, transcript, INFO_K_LINK, KEY_LEN)

    /** Commitment: SHA-256(label || publicKey || nonce). */
    fun commitment(
        publicKey: ByteArray,
        nonce: ByteArray,
    ): ByteArray {
        require(publicKey.size == X25519KeyExchange.KEY_SIZE) {
            "commitment public key must be 32 bytes"
        }
        require(nonce.size == 16) { "commitment nonce must be 16 bytes" }
        val digest = MessageDigest.getInstance(COMMIT_ALGORITHM)
        // The label prefix keeps commitment hashes apart from other SHA-256 uses of the same key
        // and nonce.
        digest.update(LABEL_COMMIT.toByteArray(Charsets.US_ASCII))
        digest.update(publicKey)
        digest.update(nonce)
        return digest.digest()
    }

    /**
     * Checks in constant time that [commitment] is the commitment of [publicKey]
     * and [nonce]; false on any wrong-size input.
     */
    fun matchesCommitment(
        commitment: ByteArray,
        publicKey: ByteArray,
        nonce: ByteArray,
    ): Boolean {
        // Size checks return false before commitment() is called, since its require would throw.
        if (commitment.size != COMMITMENT_LEN) return false
        if (publicKey.size != X25519KeyExchange.KEY_SIZE ||
            nonce.size != 16
        ) {
            return false
        }
        // isEqual compares in constant time, so timing does not reveal how many leading bytes
        // match.
        return MessageDigest.isEqual(
            commitment,
            commitment(publicKey, nonce),
        )
    }

    /**
     * The six-digit SAS.
     * `SAS = HKDF(shared, transcript, label "allavan-link-v1/sas") mod 1_000_000`.
     */
    @JvmOverloads
    fun sasDigits(
        shared: ByteArray,
        transcript: ByteArray,
        modulus: Long = SAS_MODULUS,
    ): String {
        // Four bytes form an unsigned 32-bit value, 0..4294967295. Long holds it without sign
        // trouble.
        val sas = Hkdf.derive(shared, transcript, INFO_SAS, 4)
        var value = 0L
        // Big-endian: bytes 00 01 E2 40 give 123456, and 00 00 00 2A give 42, shown as "000042".
        for (b in sas) value = (value shl 8) or (b.toLong() and 0xFF)
        val n = (value % modulus).toString()
        // padStart only pads. With a modulus above 10^6 the result can be longer than SAS_DIGITS.
        return n.padStart(SAS_DIGITS, '0')
    }

    /** `K_code = HKDF(K_link, transcript, label "allavan-link-v1/code-seal")`. */
    fun kCode(
        kLink: ByteArray,
        transcript: ByteArray,
    ): ByteArray = Hkdf.derive(kLink, transcript, INFO_K_CODE, KEY_LEN)

    /**
     * `K_session = HKDF(K_link, salt = nonce_watch || nonce_phone, label
     * "allavan-link-v1/session")`.
     */
    fun kSession(
        kLink: ByteArray,
        watchNonce: ByteArray,
        phoneNonce: ByteArray,
    ): ByteArray = Hkdf.derive(kLink, watchNonce + phoneNonce, INFO_K_SESSION, KEY_LEN)
}
