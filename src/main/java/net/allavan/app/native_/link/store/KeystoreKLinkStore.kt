/*
 * Encrypts each peer's K_link with a single AES-GCM key held in the Android Keystore and stores
 * the result as a Base64 string in a private SharedPreferences file. Both read and write get the
 * master key through masterKey, which creates the key on first use, so no setup call is needed.
 * Failures at any step are caught: read yields null, write yields false, and the clear methods
 * return nothing.
 */
package net.allavan.app.native_.link.store

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Android Keystore-backed K_link store. Per-account K_link material is wrapped with an AndroidKeyStore
 * AES master key and persisted under SharedPreferences keys `klink.<peerId>`.
 * Each stored value is the GCM IV followed by the ciphertext, Base64-encoded.
 */
class KeystoreKLinkStore(context: Context) : KLinkStore {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun read(peerId: String): ByteArray? {
        val encoded = prefs.getString(key(peerId), null) ?: return null
        return runCatching {
            val blob = Base64.decode(encoded, Base64.NO_WRAP)
            // A blob of 12 bytes or fewer cannot hold the 12-byte IV plus any ciphertext, and this
            // return exits read with null.
            if (blob.size <= GCM_IV_LEN) return null
            val iv = blob.copyOfRange(0, GCM_IV_LEN)
            val ct = blob.copyOfRange(GCM_IV_LEN, blob.size)
            val cipher = Cipher.getInstance(TRANSFORM)
            cipher.init(Cipher.DECRYPT_MODE, masterKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
            // A different master key or altered bytes fail the GCM tag check and throw, which
            // getOrNull turns into null.
            cipher.doFinal(ct)
        }.getOrNull()
    }

    override fun write(peerId: String, kLink: ByteArray): Boolean {
        return runCatching {
            val cipher = Cipher.getInstance(TRANSFORM)
            cipher.init(Cipher.ENCRYPT_MODE, masterKey())
            // The IV comes from the cipher after init and is placed before the ciphertext, so a
            // 32-byte K_link becomes 12 + 32 + 16 tag bytes = 60 bytes.
            val iv = cipher.iv
            val ct = cipher.doFinal(kLink)
            val blob = iv + ct
            // commit writes synchronously, and its boolean becomes the result.
            prefs.edit()
                .putString(key(peerId), Base64.encodeToString(blob, Base64.NO_WRAP))
                .commit()
        }.getOrDefault(false)
    }

    override fun clear(peerId: String) {
        runCatching { prefs.edit().remove(key(peerId)).commit() }
    }

    override fun clearAll() {
        // This empties the whole preferences file, not just the klink. keys.
        runCatching { prefs.edit().clear().commit() }
    }

    private fun key(peerId: String): String = KEY_PREFIX + peerId

    private fun masterKey(): SecretKey {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // An existing key under KEY_ALIAS is reused; only when it is absent is a new AES-GCM key
        // generated.
        val entry = ks.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry
        if (entry != null) return entry.secretKey
        val generator =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        val spec =
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        generator.init(spec)
        return generator.generateKey()
    }

    private companion object {
        const val PREFS_NAME: String = "app.allavan.link"
        const val KEY_PREFIX: String = "klink."
        const val KEY_ALIAS: String = "app.allavan.link"
        const val ANDROID_KEYSTORE: String = "AndroidKeyStore"
        const val TRANSFORM: String = "AES/GCM/NoPadding"
        const val GCM_IV_LEN: Int = 12
        const val GCM_TAG_BITS: Int = 128
    }
}
