package net.allavan.app.wear.session

/**
 * Schedules and cancels the periodic session ticks.
 */
internal interface TickEnqueuer {
    /**
     * This runs on every reconcile, so repeat calls for the same kind must leave an existing
     * schedule in place.
     */
    fun enqueuePeriodic(kind: TickKind, intervalMillis: Long)
    fun cancel(kind: TickKind)
}
