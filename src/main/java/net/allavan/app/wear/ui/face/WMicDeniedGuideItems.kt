/*
 * Holds the guide's content as stored lambdas on ScalingLazyListItemScope, ready to use as list
 * item content. The glyph item draws on a 24 dp Canvas, and remember keeps its onDraw block so
 * recomposition reuses the same draw lambda. The other items render string resources through the
 * shared dialog text composables.
 */
package net.allavan.app.wear.ui.face

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope

import net.allavan.app.wear.R
import net.allavan.app.wear.ui.common.WDialogBodyText
import net.allavan.app.wear.ui.common.WDialogTitle
import net.allavan.app.wear.ui.theme.WearDesignTokens

// Shared list items of the microphone-permission guide dialog.
object WMicDeniedGuideItems {

    // Mic-off glyph at the top of the guide.
    internal val glyphItem: @Composable ScalingLazyListItemScope.() -> Unit = {
        Canvas(
            modifier = Modifier.size(24.dp),
            onDraw = remember<DrawScope.() -> Unit> {
                { drawMicOffGlyph(WearDesignTokens.inkSoft) }
            },
        )
    }

    /**
     * stringResource resolves the text during composition, so the title follows the current
     * resource configuration.
     */
    internal val titleItem: @Composable ScalingLazyListItemScope.() -> Unit = {
        WDialogTitle(stringResource(R.string.w_mic_title))
    }

    /**
     * The path and steps items share WDialogBodyText styling and differ only in the string they
     * read.
     */
    internal val pathItem: @Composable ScalingLazyListItemScope.() -> Unit = {
        WDialogBodyText(stringResource(R.string.w_mic_path))
    }

    internal val stepsItem: @Composable ScalingLazyListItemScope.() -> Unit = {
        WDialogBodyText(stringResource(R.string.w_mic_steps))
    }
}
