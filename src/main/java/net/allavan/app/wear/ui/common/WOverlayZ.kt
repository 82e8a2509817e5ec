package net.allavan.app.wear.ui.common

/**
 * 루트에 겹쳐 그리는 오버레이들의 z-index.
 */
object WOverlayZ {
  const val TOAST: Float = 40.0f

  /**
   * Highest value, so the confirm dialog draws above toasts and the mic guide.
   */
  const val CONFIRM: Float = 50.0f

  const val MIC_GUIDE: Float = 30.0f
}
