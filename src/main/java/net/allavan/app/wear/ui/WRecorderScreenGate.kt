/*
 * Pure functions that turn recorder state and flags into what the recorder screen shows, without
 * touching Android or Compose. They fix the overlays' stacking order from bottom to top and swap
 * in HoldHint while the hold overlay is up. They also reduce the permission decision to a denied
 * flag and hide the weekday under HoldHint, so that function should receive the effective state
 * rather than the base one.
 */
package net.allavan.app.wear.ui

import net.allavan.app.wear.recording.WearPermissionDecision
import net.allavan.app.wear.ui.common.WOverlayZ
import net.allavan.app.wear.ui.state.WearRecorderVisualState

/**
 * 录音界面表现层的纯派生逻辑。
 */
internal object WRecorderScreenGate {

    /**
     * 浮层名称与 zIndex，按底到顶排序。
     */
    val OVERLAY_DECLARATION_ORDER: List<Pair<String, Float>> = listOf(
        "WFaceVeil" to 2f,
        "WHoldOverlay" to 4f,
        "WMicDeniedGuide" to WOverlayZ.MIC_GUIDE,
        "WToast" to WOverlayZ.TOAST,
    )

    /**
     * 长按浮层可见时，Recording / Recovering 显示为 HoldHint，其余态保持原值。
     */
    fun effectiveVisualState(
        base: WearRecorderVisualState,
        holdOverlayVisible: Boolean,
    ): WearRecorderVisualState = when {
        // For example, Recording with the overlay visible gives HoldHint, and weekdayVisible then
        // returns false. With the overlay hidden, Recording passes through unchanged.
        holdOverlayVisible && base == WearRecorderVisualState.Recording -> WearRecorderVisualState.HoldHint
        holdOverlayVisible && base == WearRecorderVisualState.Recovering -> WearRecorderVisualState.HoldHint
        else -> base
    }

    /**
     * 由 [WearPermissionDecision] 推导 UI 用布尔：
     *
     * - ShowDeniedGuide → permissionDenied = true；
     * - 其余任意值 → permissionDenied = false。
     */
    fun permissionDeniedOf(decision: WearPermissionDecision): Boolean =
        decision == WearPermissionDecision.ShowDeniedGuide

    /**
     * HoldHint 态下隐藏星期。
     */
    fun weekdayVisible(effectiveState: WearRecorderVisualState): Boolean =
        effectiveState != WearRecorderVisualState.HoldHint
}
