/*
 * Handles a stop request by launching orchestrator.stopCurrentSafely on the injected scope, so
 * onStopRequested returns at once without waiting for the stop to finish.
 */
package net.allavan.app.wear.recording

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.allavan.app.native_.recording.orchestrator.RecordingOrchestrator
import net.allavan.app.native_.recording.service.RecordingServiceDelegate

/// 通知「停止」按钮的处理：在 [scope] 上停止当前录音，失败只记日志。
internal class WearRecordingServiceDelegate(
    private val scope: CoroutineScope,
    private val orchestrator: RecordingOrchestrator,
) : RecordingServiceDelegate {
    override fun onStopRequested() {
        scope.launch { orchestrator.stopCurrentSafely() }
    }
}
