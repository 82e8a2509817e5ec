/*
 * Bundles a recorder visual state with elapsed time and derives from the state alone whether the
 * timer is shown.
 */
package net.allavan.app.wear.ui.state

data class WearRecorderPresentation(
  val visualState: WearRecorderVisualState,
  val elapsedMs: Long?,
  val timerVisible: Boolean,
) {
  companion object {
    /**
     * The timer shows only in Recording and HoldHint. For example, Starting with elapsedMs 5000
     * still hides it, and elapsedMs is kept as given, even when null.
     */
    fun of(
      visualState: WearRecorderVisualState,
      elapsedMs: Long?,
    ): WearRecorderPresentation = WearRecorderPresentation(
        visualState = visualState,
        elapsedMs = elapsedMs,
        timerVisible = when (visualState) {
    WearRecorderVisualState.Idle,
    WearRecorderVisualState.Starting,
    WearRecorderVisualState.Recovering -> false

    WearRecorderVisualState.Recording,
    WearRecorderVisualState.HoldHint -> true
        },
    )
  }
}
