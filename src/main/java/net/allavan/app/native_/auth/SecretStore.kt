package net.allavan.app.native_.auth

/**
 * Secret store for the auth session and its `needsReauth` flag.
 */
interface SecretStore {
    fun read(): AuthSession?

    /**
     * Like [read], but returns a [SecretReadResult]. The default impl treats a
     * null `read()` as [SecretReadResult.Empty].
     */
    fun readDetailed(): SecretReadResult {
        val session = read()
        // This default never yields Partial; only an override of readDetailed can tell Partial
        // from Empty.
        return if (session != null) SecretReadResult.Session(session) else SecretReadResult.Empty
    }

    /** @return false on persistence failure. */
    fun write(session: AuthSession): Boolean

    fun clear()

    fun writeNeedsReauth(value: Boolean)

    fun readNeedsReauth(): Boolean
}
