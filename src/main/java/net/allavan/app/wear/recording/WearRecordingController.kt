package net.allavan.app.wear.recording

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import net.allavan.app.native_.recording.model.RecordingOptions
import net.allavan.app.native_.recording.presentation.ListeningPresentationSnapshot
import net.allavan.app.wear.ui.state.WearRecorderPresentation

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
     * uiState and timing share one snapshot source. Neither caches, so each read maps the current
     * snapshot again.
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
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }

    /**
     * 停止录音。失败时返回 [Result.failure]，取消异常照常抛出。
     */
    suspend fun stop(): Result<Unit> =
        try {
            // In the production controller, stopAction reads the session id at call time. With no
            // active session it throws IllegalStateException, which comes back here as a failure.
            stopAction()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }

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
