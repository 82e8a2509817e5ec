/*
 * Settings count as locked exactly while listening, since the flag passes through unchanged.
 */
package net.allavan.app.wear.ui.settings

object WSettingsLockPolicy {
  fun isLocked(isListening: Boolean): Boolean = isListening
}
