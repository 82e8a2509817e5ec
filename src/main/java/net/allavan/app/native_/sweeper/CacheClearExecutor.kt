/*
 * Runs a cache clear. When the caller enforces it and recording is active, it refuses; otherwise
 * it asks the Sweeper for a plan, optionally narrows that plan to the requested categories,
 * executes it, and summarizes the outcomes into per-category rows. The result is a string-keyed
 * map holding an overall status and a list of row maps.
 */
package net.allavan.app.native_.sweeper

class CacheClearExecutor(private val sweeper: Sweeper) {

    suspend fun clear(
        categories: List<String>?,
        enforceNotRecording: Boolean,
        isRecording: Boolean,
        context: SweepContext,
    ): Map<String, Any> {
        // Both flags must be true to block, so with enforceNotRecording false a clear runs even
        // while recording.
        if (enforceNotRecording && isRecording) {
            return mapOf("overall" to "recordingActive", "categories" to emptyList<Any>())
        }
        val planned = sweeper.plan(context)
        // Null means every planned entry, while an empty list matches none, so nothing executes.
        // For example, ["logs"] keeps only entries whose entityKind is "logs".
        val filtered = if (categories == null) planned else {
            val set = categories.toSet()
            planned.filter { set.contains(it.entityKind) }
        }
        val outcomes = sweeper.execute(filtered, context)
        val aggregated = aggregate(outcomes)
        return mapOf(
            "overall" to "completed",
            "categories" to aggregated.map { it.toMap() },
        )
    }

    private fun aggregate(
        outcomes: List<Pair<CleanupDecision, DeleteOutcome>>,
    ): List<ClearCategoryResult> {
        // One row per (entityKind, reason) pair. Only Deleted outcomes add their estimated bytes,
        // e.g. Deleted 100 and 50 plus Failed 30 give reclaimedBytes 150.
        val groups = outcomes.groupBy { it.first.entityKind to it.first.reason }
        // Rows are sorted by category and then reason, so the output order does not depend on the
        // plan order.
        return groups.map { (key, pairs) ->
            ClearCategoryResult(
                category = key.first,
                reason = key.second,
                reclaimedBytes = pairs.filter { it.second == DeleteOutcome.Deleted }.sumOf { it.first.sizeEstimateBytes },
                deleted = pairs.count { it.second == DeleteOutcome.Deleted },
                skippedActive = pairs.count { it.second == DeleteOutcome.SkippedActive },
                ioUncertain = pairs.count { it.second == DeleteOutcome.IoUncertain },
                failed = pairs.count { it.second == DeleteOutcome.Failed },
            )
        }.sortedWith(compareBy({ it.category }, { it.reason }))
    }
}
