/*
 * Turns a MAC address into a short, stable hex identifier: the address is lowercased, hashed with
 * SHA-256 and truncated.
 */
package net.allavan.app.native_.link.diagnostic

import java.security.MessageDigest
import java.util.Locale

object PeerFingerprint {
    fun of(macAddress: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(macAddress.lowercase(Locale.ROOT).toByteArray(Charsets.US_ASCII))
        // The first 8 digest bytes become 16 hex characters, and %02x prints a negative Byte as
        // two digits, such as ff.
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }
}
