/*
 * Holds fixed composable lambdas for startup. One draws the placeholder, another wraps that same
 * lambda in the app theme, and two draw nothing, for empty content and empty box-scoped slots.
 */
package net.allavan.app.wear.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * 手写 singleton：启动占位、主题包裹的启动占位，以及两个空 slot 的 lambda。
 */
internal object WearMainActivityContent {

    internal val startupPlaceholderLambda: @Composable (() -> Unit) = {
        WearStartupPlaceholder()
    }

    internal val themedStartupLambda: @Composable (() -> Unit) = {
        WearAppTheme(startupPlaceholderLambda)
    }

    internal val emptyLambda: @Composable (() -> Unit) = {}

    internal val emptyScaffoldLambda: @Composable BoxScope.() -> Unit = {}
}
