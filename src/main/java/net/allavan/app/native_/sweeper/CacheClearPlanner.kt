package net.allavan.app.native_.sweeper

/**
 * Pure aggregation of delete decisions into reclaimable rows, grouped by
 * category and reason and sorted by both.
 */
object CacheClearPlanner {
    fun aggregate(decisions: List<CleanupDecision>): List<ReclaimableRow> {
        // Keep decisions are dropped, so a category with only Keep entries gets no row. Empty
        // input gives an empty list.
        val deletes = decisions.filter { it.action == CleanupAction.Delete }
        return deletes
            .groupBy { it.entityKind to it.reason }
            .map { (key, entries) ->
                ReclaimableRow(
                    category = key.first,
                    reason = key.second,
                    reclaimableBytes = entries.sumOf { it.sizeEstimateBytes },
                    itemCount = entries.size,
                )
            }
            .sortedWith(compareBy({ it.category }, { it.reason }))
    }
}
