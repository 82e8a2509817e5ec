/*
 * Shows one recording group on a watch: a range header, a tappable row per segment that opens its
 * detail, and a delete button that only opens a confirm dialog. The group is looked up by
 * recordingId in the view model's rows flow on every emission. The last group seen is kept so the
 * page can still draw after the group leaves the list. Once it is gone, the page waits a short
 * grace period and then calls onBack. Toasts from the view model's toast controller and the
 * confirm dialog are drawn above the list.
 */
package net.allavan.app.wear.ui.seggroup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.foundation.rotary.RotaryScrollableDefaults
import androidx.wear.compose.material.Text
import androidx.wear.compose.material3.ScreenScaffold
import androidx.wear.compose.material3.ScrollIndicator
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.allavan.app.wear.R
import net.allavan.app.wear.ui.common.WCompactListHeader
import net.allavan.app.wear.ui.common.WConfirmDialog
import net.allavan.app.wear.ui.common.WToast
import net.allavan.app.wear.ui.common.rememberWScreenScale
import net.allavan.app.wear.ui.input.CrownHapticsProbe
import net.allavan.app.wear.ui.list.LocalWRecordingsScale
import net.allavan.app.wear.ui.list.WRecordingRow
import net.allavan.app.wear.ui.list.WRecordingsViewModel
import net.allavan.app.wear.ui.list.WSegmentRow
import net.allavan.app.wear.ui.theme.WearDesignTokens

/**
 * Segment group page: compact range title, segment rows and a delete button.
 * Delete needs a confirm tap; the page returns automatically when the group
 * disappears.
 */
@Composable
fun WSegGroupPage(
    viewModel: WRecordingsViewModel,
    recordingId: String,
    onBack: () -> Unit,
    onOpenDetail: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val rows by viewModel.rows.collectAsState()
    val group = rows.firstOrNull { it.recordingId == recordingId }

    // Keep the last non-null group so the page can still render after the
    // group disappears from the list, until onBack() runs.
    var lastGroup by remember { mutableStateOf<WRecordingRow?>(null) }
    if (group != null) lastGroup = group
    val renderedGroup = group ?: lastGroup

    // The key is a boolean, so the effect restarts only when the group's presence flips. If the
    // group returns within the 400 ms grace period, the key changes back to false and the pending
    // delay and onBack are cancelled.
    LaunchedEffect(group == null) {
        // Only act once the group is gone from the list.
        if (group == null) {
            delay(CONFIRM_DIALOG_EXIT_GRACE_MS)
            onBack()
        }
    }

    // Reached only if no group has been seen since the page entered composition. Nothing is drawn,
    // but the effect above still calls onBack after the grace period, which is why it must come
    // before this return.
    if (renderedGroup == null) return

    // Controls whether the confirm dialog is visible. The delete button sets it, and confirm or
    // dismiss clears it.
    var showConfirm by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    BoxWithConstraints(modifier.fillMaxSize().background(Color.Black)) {
        // The scale is derived from the space actually available and is handed to descendants
        // through LocalWRecordingsScale below.
        val scale = rememberWScreenScale(maxWidth, maxHeight)
        val listState = rememberScalingLazyListState()
        // Build the segment row models once per recording / group snapshot.
        val rowItems = remember(recordingId, renderedGroup) {
            // Keying on renderedGroup rebuilds the rows when rows emits a different group value.
            // While the retained lastGroup is shown, the key stays the same and the last rows
            // remain.
            WSegGroupModel.rowsOf(viewModel.segmentsOf(recordingId), viewModel.copyResolver)
        }

        CompositionLocalProvider(LocalWRecordingsScale provides scale) {
            ScreenScaffold(
                scrollState = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 13.dp,
                    top = 24.dp,
                    end = 13.dp,
                    bottom = 10.dp,
                ),
                scrollIndicator = { ScrollIndicator(state = listState) },
            ) { contentPadding ->
                val scrollBehavior = RotaryScrollableDefaults.behavior(
                    scrollableState = listState,
                    hapticFeedbackEnabled = CrownHapticsProbe.available,
                )
                // Rotary crown scrolling gives haptic feedback only where CrownHapticsProbe
                // reports it as available.
                ScalingLazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = contentPadding,
                    rotaryScrollableBehavior = scrollBehavior,
                ) {
                    item { WCompactListHeader(text = renderedGroup.rangeLabel) }
                    for (row in rowItems) {
                        // Keying by segmentId keeps item state attached to the right segment
                        // across list updates. Lazy lists reject duplicate keys, so segment ids
                        // must be unique within the group.
                        item(key = row.segmentId) {
                            WSegmentRow(
                                rangeLabel = row.rangeLabel,
                                metaLabel = row.metaLabel,
                                onClick = { onOpenDetail(row.segmentId) },
                            )
                        }
                    }
                    // Tapping only raises the dialog. The actual deletion runs from the dialog's
                    // onConfirm.
                    item { WSegGroupDeleteButton(onClick = { showConfirm = true }) }
                }
            }
            // The toast and dialog are placed after the scaffold inside the same Box, so they
            // render on top of the list.
            val toastText by viewModel.toastController.current.collectAsState()
            WToast(message = toastText, onDismissed = viewModel.toastController::dismiss)
            // The {segmentsText} placeholder is replaced with the plural count text. For example,
            // segmentCount 3 selects the plural form for 3 and formats the number 3 into it. On
            // confirm, the dialog closes first, then delete runs in the page's scope, which is
            // cancelled if the page leaves composition.
            WConfirmDialog(
                visible = showConfirm,
                title = stringResource(R.string.w_seg_group_delete_confirm_title),
                description = stringResource(R.string.w_seg_group_delete_confirm_desc).replace(
                    "{segmentsText}",
                    pluralStringResource(
                        R.plurals.w_recordings_segments_count,
                        renderedGroup.segmentCount,
                        renderedGroup.segmentCount,
                    ),
                ),
                isDestructive = true,
                onConfirm = {
                    showConfirm = false
                    scope.launch { viewModel.delete(recordingId) }
                },
                onDismiss = { showConfirm = false },
            )
        }
    }
}

/**
 * Pill-shaped 44 dp button with a destructive-coloured label. The click modifier is applied before
 * the horizontal padding, so the whole pill is the touch target, and the label also serves as the
 * accessibility click label.
 */
@Composable
private fun WSegGroupDeleteButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val label = stringResource(R.string.w_seg_group_delete)
    Box(
        modifier = modifier
            .padding(top = WSegGroupPageMetrics.deleteButtonMarginTop.dp)
            .height(44.dp)
            .clip(WearDesignTokens.PILL)
            .background(WearDesignTokens.bgElevated)
            .clickable(
                onClickLabel = label,
                onClick = onClick,
            )
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Converting 13 dp to sp through the current density cancels the user's font scale, so the
        // label keeps a fixed 13 dp size.
        val density = LocalDensity.current
        Text(
            text = label,
            color = WearDesignTokens.destructive,
            fontSize = with(density) { 13.dp.toSp() },
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Grace window after the group disappears before the page navigates back.
 */
private const val CONFIRM_DIALOG_EXIT_GRACE_MS = 400L
