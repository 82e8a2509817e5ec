/*
 * Jumps the list back to its first item, without animation, only while the screen is inactive.
 */
package net.allavan.app.wear.ui.list

import androidx.wear.compose.foundation.lazy.ScalingLazyListState

internal suspend fun scrollListToTopIfInactive(screenIsActive: Boolean, listState: ScalingLazyListState) {
    if (!screenIsActive) listState.scrollToItem(0)
}
