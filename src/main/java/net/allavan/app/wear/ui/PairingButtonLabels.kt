/*
 * Holds three composable label slots for the pairing buttons: start, re-pair and retry. Each one
 * shows a single string resource in the small label style. Because they live in an object, each
 * lambda is created once and callers get the same instance on every use.
 */
package net.allavan.app.wear.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text

/**
 * 手写 singleton：配对界面按钮的三段文案 lambda（开始 / 重新配对 / 重试）。
 */
internal object PairingButtonLabels {

    /**
     * The RowScope receiver matches content slots that lay their children out in a row, so the
     * label can be passed straight in.
     */
    internal val pairingStartLambda: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(net.allavan.app.wear.R.string.pairing_start),
            style = MaterialTheme.typography.labelSmall,
        )
    }

    internal val pairingRepairLambda: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(net.allavan.app.wear.R.string.pairing_repair),
            style = MaterialTheme.typography.labelSmall,
        )
    }

    internal val pairingRetryLambda: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(net.allavan.app.wear.R.string.pairing_retry),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
