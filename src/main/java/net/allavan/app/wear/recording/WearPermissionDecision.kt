/*
 * Three outcomes of a runtime permission check; the enum holds no logic of its own.
 */
package net.allavan.app.wear.recording

/// 权限请求的决策结果。
///
/// • [Granted]：运行时权限已通过。
/// • [RequestSystemDialog]：弹系统权限对话框。
/// • [ShowDeniedGuide]：展示权限被拒后的引导。
enum class WearPermissionDecision {
    Granted,
    RequestSystemDialog,
    ShowDeniedGuide,
}
