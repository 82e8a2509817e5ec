/*
 * Lists the three permission states that WPermissionRendering.of maps to emphasis.
 */
package net.allavan.app.wear.ui.settings

enum class WPermissionState {
  Granted,
  NotDetermined,
  Denied,
}
