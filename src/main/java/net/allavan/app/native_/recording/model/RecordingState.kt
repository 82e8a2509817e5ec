package net.allavan.app.native_.recording.model

/**
 * Recording lifecycle state with its wire value.
 *
 * `stopped` and `failedTerminal` are terminal; their only legal transition
 * is back to `idle`.
 */
enum class RecordingState(val wire: String) {
    Idle("idle"),
    Activating("activating"),
    Recording("recording"),
    Recovering("recovering"),
    Stopping("stopping"),
    Stopped("stopped"),
    FailedTerminal("failedTerminal");

    val isTerminal: Boolean get() = this == Stopped || this == FailedTerminal

    /** True when the recording notification is shown. */
    val showsRecordingNotification: Boolean get() = this != Idle && !isTerminal

    /**
     * Any pair not listed returns false, including a state to itself. Only Idle can be left for
     * Activating, and terminal states only return to Idle.
     */
    fun canTransition(to: RecordingState): Boolean = when (this to to) {
        Idle to Activating -> true
        Activating to Recording -> true
        Activating to FailedTerminal -> true
        Activating to Idle -> true
        Recording to Stopping -> true
        Recording to Recovering -> true
        Recording to FailedTerminal -> true
        // Recording may go straight to Idle without passing through Stopping or Stopped.
        Recording to Idle -> true
        Recovering to Recording -> true
        Recovering to Stopping -> true
        Recovering to FailedTerminal -> true
        Stopping to Stopped -> true
        Stopped to Idle -> true
        FailedTerminal to Idle -> true
        else -> false
    }

    companion object {
        /**
         * first throws NoSuchElementException for an unknown wire value; there is no fallback
         * state.
         */
        fun fromWire(wire: String): RecordingState =
            entries.first { it.wire == wire }
    }
}
