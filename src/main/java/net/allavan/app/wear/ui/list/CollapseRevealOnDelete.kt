/*
 * Animates the given reveal state back to covered and suspends until it finishes.
 */
package net.allavan.app.wear.ui.list

import androidx.wear.compose.material3.RevealState
import androidx.wear.compose.material3.RevealValue

internal suspend fun collapseRevealOnDelete(state: RevealState) {
    state.animateTo(RevealValue.Covered)
}
