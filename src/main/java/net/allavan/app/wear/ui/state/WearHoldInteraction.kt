/*
 * Reduces hold-gesture events to the next overlay state. Every event except LingerExpired builds a
 * fresh state without reading the old one, so isPressing goes back to its false default. Only
 * PressStarted sets isPressing.
 */
package net.allavan.app.wear.ui.state

object WearHoldInteraction {
  fun reduce(state: WearHoldInteractionState, event: WearHoldInteractionEvent): WearHoldInteractionState = when (event) {
    WearHoldInteractionEvent.PressStarted -> WearHoldInteractionState(
        overlayVisible = true,
        progress = 0f,
        isPressing = true,
    )

    WearHoldInteractionEvent.PressEndedBeforeThreshold -> WearHoldInteractionState(
        overlayVisible = false,
        progress = 0f,
    )

    // Completion pins progress at 1 and clears isPressing through the default.
    WearHoldInteractionEvent.HoldCompleted -> WearHoldInteractionState(
        overlayVisible = true,
        progress = 1f,
    )

    // A linger timeout while the press is still held returns the same state. Otherwise the overlay
    // stays shown and progress resets to 0.
    WearHoldInteractionEvent.LingerExpired -> if (state.isPressing) {
      state
    } else {
      WearHoldInteractionState(overlayVisible = true, progress = 0f)
    }

    WearHoldInteractionEvent.FadeOutCompleted -> WearHoldInteractionState(
        overlayVisible = false,
        progress = 0f,
    )
  }
}
