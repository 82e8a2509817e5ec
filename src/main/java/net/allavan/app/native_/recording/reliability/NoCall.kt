/*
 * Stateless singleton, so every caller shares the same fixed answer.
 */
package net.allavan.app.native_.recording.reliability

/** 始终报告不在通话中。 */
internal object NoCall : CallStateProbe {
    override fun isInCall(): Boolean = false
}
