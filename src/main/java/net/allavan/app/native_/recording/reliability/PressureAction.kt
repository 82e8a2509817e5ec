package net.allavan.app.native_.recording.reliability

import net.allavan.app.native_.recording.model.CloseReason
import net.allavan.app.native_.recording.model.FailureReason

/** Actions taken in response to disk pressure. */
sealed class PressureAction {
    /**
     * Soft state — surface a toast identified by [messageKey] but keep the
     * current recording running.
     */
    data class Toast(
        val messageKey: String,
    ) : PressureAction()

    /** Close the current segment with the given [closeReason]. */
    data class Rollover(
        val closeReason: CloseReason,
    ) : PressureAction()

    /** End the session with an explicit failure reason. */
    data class FatalStop(
        val reason: FailureReason,
    ) : PressureAction()
}
