package net.allavan.app.native_.link.crypto

import java.security.GeneralSecurityException
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM AEAD (`AES/GCM/NoPadding`) for the allavan-link roundtrip.
 *
 * Wire form of a sealed value: `nonce(12) || ciphertext || tag(16)`.
 */
object LinkCipher {
    const val NONCE_LEN = 12
    const val TAG_LEN = 16
    private const val KEY_LEN = 32
    private const val TAG_BITS = TAG_LEN * 8
    private const val ALGORITHM = "AES"
    private const val TRANSFORM = "AES/GCM/NoPadding"

    /** Seals [plaintext] under [key] with a fresh random nonce; returns `nonce || ciphertext || tag`. */
    fun seal(
        key: ByteArray,
        plaintext: ByteArray,
        random: SecureRandom = SecureRandom(),
    ): ByteArray {
        require(key.size == KEY_LEN) { "link cipher key must be 32 bytes" }
        // A new random nonce on every seal. Reusing a nonce under one GCM key breaks both secrecy
        // and the tag.
        val nonce = ByteArray(NONCE_LEN).also(random::nextBytes)
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, ALGORITHM), GCMParameterSpec(TAG_BITS, nonce))
        // Output size is 12 + plaintext + 16. A 10-byte plaintext seals to 38 bytes.
        return nonce + cipher.doFinal(plaintext)
    }

    /**
     * Opens `nonce || ciphertext || tag`. Returns the plaintext, or `null` on a
     * wrong-size key, a too-short input, or a failed decryption (wrong key,
     * corrupted ciphertext, bad tag).
     */
    fun open(
        key: ByteArray,
        sealed: ByteArray,
    ): ByteArray? {
        if (key.size != KEY_LEN) return null
        // Even an empty plaintext seals to 28 bytes, so anything shorter cannot be valid.
        if (sealed.size < NONCE_LEN + TAG_LEN) return null
        return try {
            val cipher = Cipher.getInstance(TRANSFORM)
            // The nonce is read from the first NONCE_LEN bytes of the sealed input.
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, ALGORITHM),
                GCMParameterSpec(TAG_BITS, sealed, 0, NONCE_LEN),
            )
            // The tag is checked here. A bad tag throws AEADBadTagException, a
            // GeneralSecurityException, so it ends as null.
            cipher.doFinal(sealed, NONCE_LEN, sealed.size - NONCE_LEN)
        } catch (_: GeneralSecurityException) {
            null
        }
    }
}
