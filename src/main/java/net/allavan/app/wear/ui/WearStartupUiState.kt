/*
 * Turns an optional watch session state into the startup UI choice by way of the startup route.
 */
package net.allavan.app.wear.ui

import net.allavan.app.native_.link.session.WatchSessionState

object WearStartupUiState {
    /** 会话为 null 时回退 Undetermined，否则按启动路由映射。 */
    fun of(sessionState: WatchSessionState?): WearStartupUi {
        // A null session returns Undetermined before wearStartupRoute is called.
        sessionState ?: return WearStartupUi.Undetermined
        return when (wearStartupRoute(sessionState)) {
            WearStartupRoute.Main -> WearStartupUi.Main
            WearStartupRoute.Pairing -> WearStartupUi.Redirect
        }
    }
}
