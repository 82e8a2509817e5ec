package net.allavan.app.native_.link.session

/**
 * Injected "make a proactive refresh call" seam used by [WatchSessionMachine].
 */
interface SessionRefresher {
    /**
     * Perform one refresh attempt and classify the result as [RefreshOutcome.Renewed],
     * [RefreshOutcome.Revoked] or [RefreshOutcome.NetworkFailure].
     */
    suspend fun refresh(): RefreshOutcome
}
