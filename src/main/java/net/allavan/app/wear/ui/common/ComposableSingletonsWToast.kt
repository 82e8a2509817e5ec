package net.allavan.app.wear.ui.common

import androidx.compose.runtime.Composable

/** 빈 토스트 콘텐츠. */
internal val emptyToastContent: @Composable () -> Unit = {}
