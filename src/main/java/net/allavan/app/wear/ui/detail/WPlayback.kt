/*
 * A clip with this many milliseconds or fewer left counts as finished, so play rewinds it and
 * isNearEnd returns true.
 */
package net.allavan.app.wear.ui.detail

const val PLAYBACK_NEAR_END_THRESHOLD_MS: Long = 300L
