package net.allavan.app.wear.ui

/** @Description Wear 启动路由：主页面 / 配对页面。 */
enum class WearStartupRoute {
    /**
     * WearStartupUiState maps each route one-to-one onto a WearStartupUi value.
     */
    Main,
    Pairing,
}
