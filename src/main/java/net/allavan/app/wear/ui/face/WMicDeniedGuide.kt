package net.allavan.app.wear.ui.face

import net.allavan.app.wear.ui.state.WearRecorderVisualState

object WMicDeniedGuide {
    /**
     * Only the idle state shows the guide, so other states hide it even when denied.
     */
    fun shouldShow(
        visualState: WearRecorderVisualState,
        permissionDenied: Boolean
    ): Boolean = permissionDenied && visualState == WearRecorderVisualState.Idle
}
