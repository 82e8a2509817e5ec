/*
 * Fixed layout numbers for the settings page, stored as plain Int dp counts plus one Float alpha.
 */
package net.allavan.app.wear.ui.settings

internal object WSettingsPageMetrics {
  const val switchRowCornerRadiusDp: Int = 28

  const val actionButtonWidthDp: Int = 150

  const val actionButtonHeightDp: Int = 44

  const val lockedAlpha: Float = 0.6f

  const val contentTopPaddingDp: Int = 26

  const val contentBottomPaddingDp: Int = 24
}
