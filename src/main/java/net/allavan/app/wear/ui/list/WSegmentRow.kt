/*
 * Renders one tappable segment card as a pill-shaped TitleCard, with the range label as the title
 * and the meta label as a smaller subtitle beneath it. Both font sizes come from
 * WRecordingsPageMetrics, and taps go straight to the caller's onClick. The caller's modifier is
 * kept and gains a minimum height of 48dp.
 */
package net.allavan.app.wear.ui.list

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text
import androidx.wear.compose.material3.TitleCard
import net.allavan.app.wear.ui.theme.WearDesignTokens

/**
 * A segment card on the Seg-Group page.
 *
 * A TitleCard pill whose **title** is the range label, with the meta line
 * as a subdued subtitle row beneath.
 */
@Composable
fun WSegmentRow(
    rangeLabel: String,
    metaLabel: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each Text fills the card width and centers its text, so both labels sit in the middle of the
    // pill rather than at the start edge. The explicit fontSize replaces only the size taken from
    // the typography style. The 12dp horizontal and 4dp vertical padding keep the two lines
    // compact inside the 48dp minimum height.
    TitleCard(
        onClick = onClick,
        title = {
            Text(
                text = rangeLabel,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleSmall,
                fontSize = WRecordingsPageMetrics.rowRangeFontSize.sp,
                lineHeight = WRecordingsPageMetrics.rowRangeLineHeight.sp,
            )
        },
        // No `colors` → TitleCard's own default surface.
        modifier = modifier.heightIn(min = 48.dp),
        subtitle = {
            Text(
                text = metaLabel,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
                fontSize = WRecordingsPageMetrics.rowMetaFontSize.sp,
            )
        },
        shape = WearDesignTokens.PILL,
        contentPadding = PaddingValues(
            horizontal = 12.dp,
            vertical = 4.dp,
        ),
    )
}
