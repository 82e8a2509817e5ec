/*
 * Bridges the watch recording UI to the recording orchestrator. start and stop run injected
 * suspend actions and report ordinary failures as Result values instead of throwing. uiState and
 * timing are read-only projections of one snapshot StateFlow, built with mapState. mapState
 * recomputes on each read and each collection rather than caching, so the projections stay in step
 * with the source without needing a coroutine scope. fromWearRecordingLayer wires everything to
 * WearRecordingLayer; its stop needs an active recording id in the current snapshot, so it only
 * succeeds after a start has produced one.
 */
package net.allavan.app.wear.recording

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import net.allavan.app.native_.recording.model.RecordingOptions
import net.allavan.app.native_.recording.model.RecordingState
import net.allavan.app.native_.recording.orchestrator.RecordingOrchestratorException
import net.allavan.app.native_.recording.presentation.ListeningPresentationSnapshot
import net.allavan.app.wear.R
import net.allavan.app.wear.ui.state.WearRecorderPresentation
import net.allavan.app.wear.ui.state.WearRecorderVisualState

/**
 * 腕表录音控制器：把录音 UI 与统一录音编排层连接起来。
 *
 * - UI 只渲染 [uiState]、通过 [start] / [stop] 触发录音。
 * - [fromWearRecordingLayer] 基于 [WearRecordingLayer] 的编排层与全局快照构造控制器。
 */
class WearRecordingController(
    private val startAction: suspend () -> Unit,
    private val stopAction: suspend () -> Unit,
    snapshots: StateFlow<ListeningPresentationSnapshot?>,
) {
    /**
     * The presentation is always built with elapsedMs null, so elapsed time reaches the UI only
     * through timing.
     */
    val uiState: StateFlow<WearRecorderPresentation> = snapshots
        .mapState { wearRecorderPresentationOf(it) }

    /**
     * 表盘计时投影：与 [uiState] 同源（同一份编排层快照），但只暴露已录时长的两个标量字段而非完整呈现态，
     * 表盘据此本地重算已录时长。
     */
    val timing: StateFlow<WearRecorderTiming> = snapshots
        .mapState { WearRecorderTiming.of(it) }

    /**
     * 开始录音。失败时返回 [Result.failure]，取消异常照常抛出。
     */
    suspend fun start(): Result<Unit> =
        try {
            startAction()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch so that a cancelled caller
            // coroutine does not turn into a failed Result.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }

    /**
     * 停止录音。失败时返回 [Result.failure]，取消异常照常抛出。
     */
    suspend fun stop(): Result<Unit> =
        try {
            stopAction()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }

    /**
     * The stop action reads the session id at call time. When there is no snapshot or no active
     * id, checkNotNull throws, and stop returns that as a failed Result.
     */
    companion object {
        /**
         * 生产入口：包装 [WearRecordingLayer] 的编排层。
         *
         * **stop 语义**：stopAction 从 [WearRecordingLayer] 的快照取当前会话 id，再调编排层的 stop。
         * 无活跃会话（`activeRecordingId == null`）时抛 [IllegalStateException]。
         */
        fun fromWearRecordingLayer(): WearRecordingController =
            WearRecordingController(
                startAction = {
                    WearRecordingLayer.orchestrator.start(
                        RecordingOptions(title = null),
                    )
                },
                stopAction = {
                    val sessionId = WearRecordingLayer.snapshots.value?.activeRecordingId
                    checkNotNull(sessionId) {
                        "WearRecordingController.stop: 当前没有活跃录音（activeRecordingId 为空）"
                    }
                    WearRecordingLayer.orchestrator
                        .stop(sessionId)
                },
                snapshots = WearRecordingLayer.snapshots,
            )
    }
}

/**
 * A null snapshot is treated as the Idle phase.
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
        // Stopping keeps the Recording visual, so the face stays in recording until the phase
        // becomes Stopped or FailedTerminal.
        RecordingState.Stopping -> WearRecorderVisualState.Recording
        RecordingState.Stopped -> WearRecorderVisualState.Idle
        // Both end states, including a terminal failure, fall back to Idle, so a failure is not
        // shown through this visual state.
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
        // Any other cause, including exceptions not thrown by the orchestrator, gets the generic
        // text.
        R.string.w_recorder_start_failed
    }

/** 把 [StateFlow] 的每个值经 [transform] 映射，得到同步读取、同步收集的派生 [StateFlow]。 */
internal fun <T, R> StateFlow<T>.mapState(transform: (T) -> R): StateFlow<R> {
    val source = this
    return object : StateFlow<R> {
        override val value: R
            get() = transform(source.value)

        /**
         * The cache holds exactly one element, the current transformed value, computed on demand.
         */
        override val replayCache: List<R>
            get() = listOf(value)

        /**
         * Each source emission is transformed again for every collector. Different source values
         * that map to equal results are therefore emitted again, because no extra deduplication is
         * applied here.
         */
        override suspend fun collect(collector: FlowCollector<R>): Nothing {
            source.collect { value ->
                collector.emit(transform(value))
            }
        }
    }
}
