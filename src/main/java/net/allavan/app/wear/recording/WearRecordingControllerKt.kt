@file:JvmName("WearRecordingControllerKt")

package net.allavan.app.wear.recording

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import net.allavan.app.native_.recording.model.RecordingState
import net.allavan.app.native_.recording.orchestrator.RecordingOrchestratorException
import net.allavan.app.native_.recording.presentation.ListeningPresentationSnapshot
import net.allavan.app.wear.R
import net.allavan.app.wear.ui.state.WearRecorderPresentation
import net.allavan.app.wear.ui.state.WearRecorderVisualState

/**
 * Duration text is never set here, because the face computes elapsed time from timing. A null
 * snapshot shows as Idle.
 */
internal fun wearRecorderPresentationOf(snapshot: ListeningPresentationSnapshot?): WearRecorderPresentation =
    WearRecorderPresentation.of(
        visualState = wearRecorderVisualStateOf(snapshot?.phase ?: RecordingState.Idle),
        elapsedMs = null,
    )

private fun wearRecorderVisualStateOf(phase: RecordingState): WearRecorderVisualState =
    when (phase) {
        RecordingState.Idle -> WearRecorderVisualState.Idle
        RecordingState.Activating -> WearRecorderVisualState.Starting
        RecordingState.Recording -> WearRecorderVisualState.Recording
        RecordingState.Recovering -> WearRecorderVisualState.Recovering
        // While stopping, the display stays on Recording until the phase changes.
        RecordingState.Stopping -> WearRecorderVisualState.Recording
        RecordingState.Stopped -> WearRecorderVisualState.Idle
        RecordingState.FailedTerminal -> WearRecorderVisualState.Idle
    }

/**
 * 将 `start` 失败原因映射为面向腕表的字符串资源 id。
 * `DiskFull`：落盘空间不足时使用独立文案。
 */
fun wearRecorderStartFailureStringRes(cause: Throwable): Int =
    if (cause is RecordingOrchestratorException.DiskFull) {
        R.string.w_recorder_start_failed_disk_full
    } else {
        R.string.w_recorder_start_failed
    }

/** 把 [StateFlow] 的每个值经 [transform] 映射，得到同步读取、同步收集的派生 [StateFlow]。 */
internal fun <T, R> StateFlow<T>.mapState(transform: (T) -> R): StateFlow<R> {
    val source = this
    return object : StateFlow<R> {
        /**
         * This getter recomputes on every read, so transform should be cheap and side-effect free.
         */
        override val value: R
            get() = transform(source.value)

        override val replayCache: List<R>
            get() = listOf(value)

        /**
         * Consecutive equal outputs are not filtered, so Recording and Stopping each emit
         * Recording.
         */
        override suspend fun collect(collector: FlowCollector<R>): Nothing {
            source.collect { value ->
                collector.emit(transform(value))
            }
        }
    }
}
