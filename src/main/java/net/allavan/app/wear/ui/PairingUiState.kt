/*
 * Defines the pairing screen's states and derives three things from them: the starting state from
 * the watch session, whether the screen must stay awake, and the startup route. The mappings over
 * PairingUiState have no else branch, so adding a state forces each of them to be revisited.
 * Because wearStartupRoute goes through initialPairingUiState, it yields Main only for an active
 * session and Pairing otherwise.
 */
package net.allavan.app.wear.ui

import net.allavan.app.native_.link.session.WatchSessionState

sealed interface PairingUiState {
    data object Waiting : PairingUiState
    data object NeedsPairing : PairingUiState
    /**
     * This is the only state that carries data, so two ShowingSas values are equal exactly when
     * their digits match.
     */
    data class ShowingSas(val digits: String) : PairingUiState
    data object Success : PairingUiState
    data object Failed : PairingUiState
    data object Paired : PairingUiState
}

/**
 * Only SessionActive maps to Paired and every other session state maps to NeedsPairing. Startup
 * therefore never yields Waiting, ShowingSas, Success or Failed.
 */
internal fun initialPairingUiState(session: WatchSessionState): PairingUiState = when (session) {
    is WatchSessionState.SessionActive -> PairingUiState.Paired
    is WatchSessionState.Unpaired -> PairingUiState.NeedsPairing
    // Revoked / Wiped 都意味着当前未配对，UI 回到配对入口。
    is WatchSessionState.Revoked -> PairingUiState.NeedsPairing
    is WatchSessionState.Wiped -> PairingUiState.NeedsPairing
}

/**
 * PairingUiState 派生的屏幕保活布尔。
 *
 * 等待 / SAS 显示时保持常亮；其余屏（NeedsPairing / Paired / Success / Failed）让系统熄屏。
 */
internal fun PairingUiState.requiresScreenAwake(): Boolean =
    when (this) {
        is PairingUiState.Waiting -> true
        is PairingUiState.ShowingSas -> true
        is PairingUiState.NeedsPairing -> false
        is PairingUiState.Paired -> false
        is PairingUiState.Success -> false
        is PairingUiState.Failed -> false
    }

/**
 * 根据 [WatchSessionState] 派生启动路由，底层复用 [initialPairingUiState]：
 * 已配对进入主路由；NeedsPairing/Waiting/ShowingSas/Success/Failed 全部停留在配对入口。
 */
internal fun wearStartupRoute(session: WatchSessionState): WearStartupRoute =
    when (val state = initialPairingUiState(session)) {
        is PairingUiState.Paired -> WearStartupRoute.Main
        is PairingUiState.NeedsPairing -> WearStartupRoute.Pairing
        is PairingUiState.Waiting -> WearStartupRoute.Pairing
        is PairingUiState.ShowingSas -> WearStartupRoute.Pairing
        is PairingUiState.Success -> WearStartupRoute.Pairing
        is PairingUiState.Failed -> WearStartupRoute.Pairing
    }
