/*
 * Holds the dialog's typography and button sizes as unitless numbers, and callers attach units
 * such as dp.
 */
package net.allavan.app.wear.ui.common

object WDialogScaffoldMetrics {
  const val titleFontSize: Float = 15.0f

  const val titleFontWeight: Int = 650

  const val titleTracking: Float = -0.075f

  const val bodyFontSize: Float = 12.0f

  const val bodyFontWeight: Int = 400

  const val bodyLineHeight: Float = 17.4f

  /** 원형 버튼 48dp, 크로스/체크 아이콘 22dp. */
  const val buttonSize: Int = 48

  /**
   * The icon lambdas use this as their dp size.
   */
  const val buttonIconSize: Int = 22
}
