/*
 * Suspends while animating the given reveal state back to its covered position.
 */
package net.allavan.app.wear.ui.list

import androidx.wear.compose.material3.RevealState
import androidx.wear.compose.material3.RevealValue

internal suspend fun coverRevealState(state: RevealState) {
    state.animateTo(RevealValue.Covered)
}
