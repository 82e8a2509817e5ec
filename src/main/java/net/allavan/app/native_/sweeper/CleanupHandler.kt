package net.allavan.app.native_.sweeper

/**
 * Handler in the sweep pipeline. Plans cleanup candidates for one
 * entity kind.
 */
interface CleanupHandler {
    /**
     * Names the one entity kind whose cleanup candidates this handler plans.
     */
    val entityKind: String

    /**
     * Returns the cleanup decisions for the given sweep snapshot.
     */
    suspend fun plan(context: SweepContext): List<CleanupDecision>
}
