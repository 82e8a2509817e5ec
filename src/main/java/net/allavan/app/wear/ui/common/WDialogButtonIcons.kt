package net.allavan.app.wear.ui.common

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.Icon

/**
 * 다이얼로그 원형 버튼에 들어가는 22dp 아이콘 콘텐츠.
 */

/** 닫기(×). */
internal val dialogCloseIcon: @Composable BoxScope.() -> Unit = {
  Icon(imageVector = Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(WDialogScaffoldMetrics.buttonIconSize.dp))
}

/** 확인(✓). */
internal val dialogCheckIcon: @Composable BoxScope.() -> Unit = {
  Icon(imageVector = Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(WDialogScaffoldMetrics.buttonIconSize.dp))
}

/** 확인(✓). */
internal val dialogCheckIconAlt: @Composable BoxScope.() -> Unit = {
  Icon(imageVector = Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(WDialogScaffoldMetrics.buttonIconSize.dp))
}
