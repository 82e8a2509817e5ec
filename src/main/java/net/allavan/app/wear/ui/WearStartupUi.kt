package net.allavan.app.wear.ui

/**
 * 启动判定：未拿到会话时为 Undetermined，需配对时为 Redirect，否则为 Main。
 */
enum class WearStartupUi {
    /**
     * WearStartupUiState returns this only when the session state is null.
     */
    Undetermined,
    Main,
    Redirect,
}
