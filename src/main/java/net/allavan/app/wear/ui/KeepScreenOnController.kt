/*
 * Sets or clears the window's keep-screen-on flag; resync derives the boolean from a pairing state
 * through requiresScreenAwake and passes it to apply.
 */
package net.allavan.app.wear.ui

import android.view.Window
import android.view.WindowManager

/**
 * 按配对状态控制 FLAG_KEEP_SCREEN_ON。
 *
 * - Waiting / ShowingSas：置位 FLAG_KEEP_SCREEN_ON，保持屏幕常亮；
 * - 其余状态：清除该 flag，让系统照常熄屏。
 */
class KeepScreenOnController(
    private val window: Window,
) {

    fun apply(shouldStayAwake: Boolean) {
        if (shouldStayAwake) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            // Clearing lets the screen sleep again once a state that set the flag is left.
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * 按给定状态重新评估并应用屏幕常亮 flag。
     */
    fun resync(state: PairingUiState) {
        apply(state.requiresScreenAwake())
    }
}
