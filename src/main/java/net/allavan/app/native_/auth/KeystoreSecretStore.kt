/*
 * Persists one AuthSession encrypted under an AES-GCM key held in the Android keystore, plus a
 * separate unencrypted re-auth flag, both in one private SharedPreferences file. write turns the
 * session into JSON through toMap, encrypts it and stores the Base64 of the IV followed by the
 * ciphertext. readDetailed reverses those steps and reports Empty when nothing is stored, Partial
 * when any decoding, decryption, parsing or fromMap step fails, and Session otherwise. read
 * reduces that result to a nullable session. secretKey creates the key under a fixed alias on
 * first use and reuses it afterwards, so a stored value can be read only while that key exists.
 */
package net.allavan.app.native_.auth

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
import org.json.JSONObject

/**
 * `SecretStore` backed by AndroidKeyStore + SharedPreferences.
 *
 * Layout:
 *   - One SharedPreferences file: `app.allavan.auth`.
 *   - One key: `session_v1`. Value is a Base64 of `iv (12B) || ciphertext || tag`
 *     produced by AES-GCM under an AndroidKeyStore key aliased
 *     `app.allavan.auth`.
 *   - `needs_reauth` flag persisted in a parallel SharedPreferences entry.
 */
class KeystoreSecretStore(context: Context) : SecretStore {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("app.allavan.auth", Context.MODE_PRIVATE)

    /**
     * The keystore is loaded on every call. When no entry exists under the alias, a new AES key is
     * generated for GCM with no padding, and the keystore keeps it under the same alias so the
     * next call returns it.
     */
    private fun secretKey(): SecretKey {
        val keyStore =
            KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let {
            return it.secretKey
        }
        val spec =
            KeyGenParameterSpec
                .Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        val generator =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(spec)
        return generator.generateKey()
    }

    /**
     * No IV is supplied, so the cipher picks a fresh one at init. Reading cipher.iv afterwards
     * captures it, and decrypt assumes it is GCM_IV_LEN bytes long. The doFinal output carries the
     * 16-byte authentication tag at its end.
     */
    private fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        val packed = iv + ciphertext
        return Base64.encodeToString(packed, Base64.NO_WRAP)
    }

    /**
     * The first 12 bytes are the IV, and the rest is ciphertext plus tag. Bad Base64, data shorter
     * than 12 bytes, or a tag that fails to verify all throw here, and readDetailed catches those
     * errors.
     */
    private fun decrypt(packedB64: String): String {
        val packed = Base64.decode(packedB64, Base64.NO_WRAP)
        val iv = packed.copyOfRange(0, GCM_IV_LEN)
        val ciphertext = packed.copyOfRange(GCM_IV_LEN, packed.size)
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey(),
            GCMParameterSpec(GCM_TAG_BITS, iv),
        )
        return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    }

    override fun read(): AuthSession? {
        // Collapses both non-session outcomes (absent slot vs. corruption)
        // to null. Callers that need to tell them apart use `readDetailed()`.
        return when (val result = readDetailed()) {
            is SecretReadResult.Session -> result.session
            SecretReadResult.Empty -> null
            SecretReadResult.Partial -> null
        }
    }

    override fun readDetailed(): SecretReadResult {
        val packed =
            prefs.getString(KEY_SESSION, null) ?: return SecretReadResult.Empty
        // Any exception from decrypt, including a missing or replaced key, ends as Partial rather
        // than propagating.
        val plain = runCatching { decrypt(packed) }.getOrNull() ?: return SecretReadResult.Partial
        val json = runCatching { JSONObject(plain) }.getOrNull() ?: return SecretReadResult.Partial
        // JSON values keep their parsed types, so a field stored as a number would fail fromMap's
        // String cast and yield Partial.
        val map = buildMap {
            json.keys().forEach { key -> put(key, json.get(key)) }
        }
        val session = AuthSession.fromMap(map) ?: return SecretReadResult.Partial
        return SecretReadResult.Session(session)
    }

    override fun write(session: AuthSession): Boolean {
        val json = JSONObject().apply {
            session.toMap().forEach { (k, v) -> put(k, v) }
        }
        // If encryption throws, nothing is written and the method returns false. Otherwise the
        // result of commit is returned.
        val packed = runCatching { encrypt(json.toString()) }.getOrNull() ?: return false
        // commit() is synchronous, so the write is on disk and its outcome
        // known before returning.
        return prefs.edit().putString(KEY_SESSION, packed).commit()
    }

    override fun clear() {
        // Only the session entry is removed, and the needs_reauth flag is kept. apply() writes in
        // the background, so unlike write this reports no outcome.
        prefs.edit().remove(KEY_SESSION).apply()
    }

    /**
     * Reads false when the flag has never been written.
     */
    override fun readNeedsReauth(): Boolean = prefs.getBoolean(KEY_NEEDS_REAUTH, false)

    override fun writeNeedsReauth(value: Boolean) {
        // Written asynchronously with apply(), so a failure goes unreported.
        prefs.edit().putBoolean(KEY_NEEDS_REAUTH, value).apply()
    }

    companion object {
        private const val KEY_SESSION = "session_v1"
        private const val KEY_NEEDS_REAUTH = "needs_reauth"
        private const val KEY_ALIAS = "app.allavan.auth"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORM = "AES/GCM/NoPadding"
        /**
         * This must equal the IV length the cipher generates in encrypt, since decrypt splits the
         * packed bytes at this offset.
         */
        private const val GCM_IV_LEN = 12
        /**
         * 128 bits gives a 16-byte tag, which matches the tag length appended at encryption.
         */
        private const val GCM_TAG_BITS = 128
    }
}
