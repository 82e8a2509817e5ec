/*
 * Two composables wrap the Wear Material3 list headers with fixed heights and tight padding so
 * section titles take less room on a small screen. The header uses labelSmall typography, while
 * the sub-header centers its text across the full width and passes font size and color through,
 * where Unspecified keeps the theme's values.
 */
package net.allavan.app.wear.ui.common

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.ListHeader
import androidx.wear.compose.material3.ListSubHeader
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text

/** Compact list header with reduced height and padding. */
@Composable
fun WCompactListHeader(text: String, modifier: Modifier = Modifier) {
    // With 2dp padding above and below, the label gets 20dp of the fixed 24dp height.
    ListHeader(
        modifier = modifier.height(24.dp),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 2.dp),
        content = { Text(text = text, style = MaterialTheme.typography.labelSmall) },
    )
}

/** Compact list sub-header with reduced height and padding and centered text. */
@Composable
fun WCompactListSubHeader(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = TextUnit.Unspecified,
    color: Color = Color.Unspecified,
) {
    // Top padding of 4dp and none at the bottom leaves 22dp for the label within the fixed 26dp
    // height.
    ListSubHeader(
        modifier = modifier.height(26.dp),
        contentPadding = PaddingValues(start = 14.dp, top = 4.dp, end = 14.dp, bottom = 0.dp),
        label = {
            Text(
                text = text,
                fontSize = fontSize,
                color = color,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        },
    )
}
