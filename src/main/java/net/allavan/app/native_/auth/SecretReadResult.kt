package net.allavan.app.native_.auth

/**
 * Outcome of reading the stored session.
 *
 * Callers that need to tell the cases apart use [SecretStore.readDetailed]
 * instead of [SecretStore.read].
 */
sealed interface SecretReadResult {
    /**
     * The only case that carries data: a session was stored and read back.
     */
    data class Session(
        val session: AuthSession,
    ) : SecretReadResult

    /**
     * Nothing stored at all.
     */
    data object Empty : SecretReadResult

    /**
     * Something was stored but could not be read back as a session.
     */
    data object Partial : SecretReadResult
}
