package net.allavan.app.native_.link.store

/**
 * Per-account K_link storage, keyed by peer id.
 */
interface KLinkStore {
    /** Returns the K_link for [peerId], or null if not yet provisioned. */
    fun read(peerId: String): ByteArray?

    /** Persists [kLink] for [peerId]. Returns true on success. */
    fun write(peerId: String, kLink: ByteArray): Boolean

    /** Clears the K_link for [peerId]. */
    fun clear(peerId: String)

    /** Clears every K_link in the store. */
    fun clearAll()
}
