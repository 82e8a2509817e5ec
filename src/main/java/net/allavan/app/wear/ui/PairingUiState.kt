package net.allavan.app.wear.ui

sealed interface PairingUiState {
    data object Waiting : PairingUiState
    data object NeedsPairing : PairingUiState
    /**
     * digits is shown as given; nothing here checks its length or format.
     */
    data class ShowingSas(val digits: String) : PairingUiState
    data object Success : PairingUiState
    data object Failed : PairingUiState
    data object Paired : PairingUiState
}
