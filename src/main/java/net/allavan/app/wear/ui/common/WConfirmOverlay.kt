/*
 * Builds a confirm dialog's list content (title, body text and confirm/dismiss buttons) and hands
 * it, with the visibility flag, to WDialogScaffold.
 */
package net.allavan.app.wear.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.wear.compose.foundation.lazy.ScalingLazyListScope

/**
 * Wear 네이티브 확인 다이얼로그 — [WDialogScaffold] 위에 제목·본문과
 * 닫기 / 확인 두 원형 버튼을 얹는다.
 */
@Composable
fun WConfirmDialog(
  visible: Boolean,
  title: String,
  description: String,
  onConfirm: () -> Unit,
  onDismiss: () -> Unit,
  isDestructive: Boolean = false,
) {
  // The block is rebuilt only when one of these five keys changes, so a caller that passes new
  // lambda instances recreates it.
  val content = remember(title, description, onConfirm, onDismiss, isDestructive) {
    val block: ScalingLazyListScope.() -> Unit = {
      item { WDialogTitle(text = title) }
      item { WDialogBodyText(text = description) }
      item {
        WDialogConfirmDismissButtons(
          onConfirm = onConfirm,
          onDismiss = onDismiss,
          isDestructive = isDestructive,
        )
      }
    }
    block
  }
  // onDismiss serves both the close button and the scaffold's own dismiss request.
  WDialogScaffold(visible = visible, onDismissRequest = onDismiss, content = content)
}
