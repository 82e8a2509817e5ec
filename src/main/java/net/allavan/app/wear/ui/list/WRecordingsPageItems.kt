package net.allavan.app.wear.ui.list

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material3.Icon

// Stable composable lambdas used by the recordings page: the full-height
// empty-state list item (used in two lists) and the delete icon.
@Suppress("ktlint:standard:function-naming")
internal object WRecordingsPageItems {
    /**
     * Fills the height of the parent list, so the empty state takes the whole viewport. recentEmptyState
     * is identical.
     */
    @JvmField
    val allEmptyState: @Composable ScalingLazyListItemScope.() -> Unit = {
        WRecordingsEmptyState(Modifier.fillParentMaxHeight())
        Unit
    }

    @JvmField
    val recentEmptyState: @Composable ScalingLazyListItemScope.() -> Unit = {
        WRecordingsEmptyState(Modifier.fillParentMaxHeight())
        Unit
    }

    /**
     * A null contentDescription marks the icon as decorative for accessibility services.
     */
    @JvmField
    val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = null,
        )
        Unit
    }
}
