/*
 * Turns a permission state into rendering flags, where only Denied sets emphasis.
 */
package net.allavan.app.wear.ui.settings

data class WPermissionRendering(val emphasized: Boolean) {
  companion object {
    fun of(state: WPermissionState): WPermissionRendering = WPermissionRendering(emphasized = state == WPermissionState.Denied)
  }
}
