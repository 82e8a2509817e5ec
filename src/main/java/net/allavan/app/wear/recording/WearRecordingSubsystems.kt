package net.allavan.app.wear.recording

/// 子系统的启停入口，以函数形式注入。
class WearRecordingSubsystems(
    val startWatchdog: () -> Unit,
    val stopWatchdog: () -> Unit,
    val startInterruptionHandler: () -> Unit,
    val stopInterruptionHandler: () -> Unit,
    val startRouteEnforcer: () -> Unit,
    val stopRouteEnforcer: () -> Unit,
    val lockBodyMic: () -> Unit,
    /// 参数为交给采集静音监控器的回调。
    val startCaptureSilenceMonitor: (() -> Unit) -> Unit,
    val stopCaptureSilenceMonitor: () -> Unit,
)
