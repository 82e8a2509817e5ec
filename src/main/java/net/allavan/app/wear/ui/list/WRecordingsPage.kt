/*
 * Renders two Wear OS recordings list screens, Recent and All, on top of one private chrome
 * composable that owns the scaffold, curved time text, scaling list, toast host and delete-confirm
 * dialog. Each page collects the view model's rows, refreshes them once on entry and keeps its own
 * nullable confirm target. A swipe, a delete button or the clear-all chip sets that target, which
 * the chrome turns into dialog text. Confirming copies the target, clears it to hide the dialog
 * and launches the deletion in the page's coroutine scope. The chrome also supplies the screen
 * scale through LocalWRecordingsScale, which the total row reads.
 */
package net.allavan.app.wear.ui.list

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.foundation.LocalScreenIsActive
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.ScalingLazyListScope
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.foundation.rotary.RotaryScrollableDefaults
import androidx.wear.compose.material3.ButtonDefaults
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.RevealValue
import androidx.wear.compose.material3.ScreenScaffold
import androidx.wear.compose.material3.ScrollIndicator
import androidx.wear.compose.material3.SwipeToReveal
import androidx.wear.compose.material3.Text
import androidx.wear.compose.material3.TimeText
import androidx.wear.compose.material3.curvedText
import androidx.wear.compose.material3.rememberRevealState
import androidx.wear.compose.material3.timeTextCurvedText
import androidx.wear.compose.material3.timeTextSeparator
import kotlinx.coroutines.launch
import net.allavan.app.wear.R
import net.allavan.app.wear.ui.common.WConfirmDialog
import net.allavan.app.wear.ui.common.WCompactListSubHeader
import net.allavan.app.wear.ui.common.WScreenScale
import net.allavan.app.wear.ui.common.WToast
import net.allavan.app.wear.ui.common.WToastController
import net.allavan.app.wear.ui.common.rememberWScreenScale
import net.allavan.app.wear.ui.input.CrownHapticsProbe
import net.allavan.app.wear.ui.theme.WearDesignTokens

/** Screen scale of the current Recordings page, provided by [WRecordingsChrome]. */
val LocalWRecordingsScale: ProvidableCompositionLocal<WScreenScale> =
    compositionLocalOf { WScreenScale(1f, 1f, null, 1f, 1f) }

/**
 * Every current subtype maps to true. The when has no else branch, so adding a new subtype of the
 * sealed target breaks compilation until it is handled here.
 */
fun WRecordingsConfirmTarget.isDestructive(): Boolean = when (this) {
    is WRecordingsConfirmTarget.Row -> true
    is WRecordingsConfirmTarget.ClearAll -> true
}

/**
 * Shared chrome (ScreenScaffold + TimeText + WToast host + WConfirmDialog) for the Recording
 * pages, so Recent/All stay visually identical and callers only supply their list. The confirm
 * dialog keeps showing the last live target while it hides.
 */
@Composable
private fun WRecordingsChrome(
    @StringRes titleRes: Int,
    onBack: () -> Unit,
    listOwnsRotary: Boolean,
    confirmTarget: WRecordingsConfirmTarget?,
    onConfirmCancel: () -> Unit,
    onConfirmDelete: () -> Unit,
    toastController: WToastController,
    modifier: Modifier = Modifier,
    content: ScalingLazyListScope.() -> Unit,
) {
    // BoxWithConstraints exposes maxWidth and maxHeight, which rememberWScreenScale turns into the
    // scale provided below. The black background fills the whole screen behind the list.
    BoxWithConstraints(modifier = modifier.fillMaxSize().background(Color.Black)) {
        val scale = rememberWScreenScale(maxWidth, maxHeight)
        val listState = rememberScalingLazyListState()
        val title = stringResource(titleRes)
        val active = LocalScreenIsActive.current
        // Keyed on the active flag, so it runs on first composition and again each time the screen
        // gains or loses active status. Each run passes the flag and the list state to
        // scrollListToTopIfInactive.
        LaunchedEffect(active) { scrollListToTopIfInactive(active, listState) }
        // The provider wraps the scaffold, toast and dialog, so any list item reading
        // LocalWRecordingsScale gets the measured scale. Outside this block the all-ones default
        // applies.
        CompositionLocalProvider(LocalWRecordingsScale provides scale) {
                    // The padding given here reaches the content lambda as containerPadding, and
                    // the ScalingLazyColumn uses that value.
                    ScreenScaffold(
                        modifier = Modifier.fillMaxSize(),
                        scrollState = listState,
                        contentPadding = PaddingValues(
                            start = 13.dp,
                            top = 24.dp,
                            end = 13.dp,
                            bottom = 10.dp,
                        ),
                        timeText = {
                            TimeText { time ->
                                timeTextCurvedText(time)
                                // The curved top text shows the time, a separator, then the page
                                // title resolved from titleRes.
                                timeTextSeparator()
                                curvedText(title)
                            }
                        },
                        // Only the page whose list owns the rotary crown (All) draws the scroll
                        // indicator.
                        scrollIndicator = if (listOwnsRotary) {
                            { ScrollIndicator(listState) }
                        } else {
                            // The Recent page passes null and so draws no scroll indicator.
                            null
                        },
                    ) { containerPadding ->
                        val rotaryBehavior = if (listOwnsRotary) {
                            // The crown drives listState only on the page that owns it. Haptic
                            // feedback is enabled only when CrownHapticsProbe.available is true.
                            RotaryScrollableDefaults.behavior(
                                scrollableState = listState,
                                hapticFeedbackEnabled = CrownHapticsProbe.available,
                            )
                        } else {
                            // With a null behavior the list is not wired to rotary input.
                            null
                        }
                        // Setting autoCentering to null turns off auto-centering, so the first
                        // item (the total line or the empty state) starts at the top padding
                        // instead of the screen centre.
                        ScalingLazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = containerPadding,
                            autoCentering = null,
                            rotaryScrollableBehavior = rotaryBehavior,
                            content = content,
                        )
                    }
            // The toast's current message is observed as state. Dismissal goes back through the
            // controller, which owns the message.
            val toast by toastController.current.collectAsState()
            WToast(message = toast, onDismissed = toastController::dismiss)

            val context = LocalContext.current
            // The resolver is rebuilt only when the Context instance changes.
            val copyResolver = remember(context) { AndroidWRecordingsCopyResolver(context) }
            // Holds the most recent non-null target across recompositions. It is never reset to
            // null, so once set it always has a value.
            val lastLiveTarget = remember { mutableStateOf<WRecordingsConfirmTarget?>(null) }
            // Written during composition. Example: a Row target with 3 segments is cancelled, so
            // confirmTarget becomes null and visible turns false. The dialog still receives the "3
            // segments" text while it animates out, instead of blank strings.
            if (confirmTarget != null) lastLiveTarget.value = confirmTarget
            // The live target wins, and the remembered one is used only while the live target is
            // null.
            val displayTarget = confirmTarget ?: lastLiveTarget.value
            val dialogTitle: String
            val dialogBody: String
            when (displayTarget) {
                // Reached only before any target has ever been set. In that case visible is also
                // false.
                null -> {
                    dialogTitle = ""
                    dialogBody = ""
                }
                is WRecordingsConfirmTarget.Row -> {
                    dialogTitle = stringResource(R.string.w_recordings_segment_delete_confirm_title)
                    // segmentCount is passed twice: once to choose the plural form and once as its
                    // format argument.
                    val countText = pluralStringResource(
                        R.plurals.w_recordings_segments_count,
                        displayTarget.row.segmentCount,
                        displayTarget.row.segmentCount,
                    )
                    // The placeholder is filled by literal String.replace, not by resource
                    // formatting. If the translation lacks the token, the text is left unchanged.
                    dialogBody = stringResource(R.string.w_recordings_session_delete_count_consequence)
                        .replace("{segmentsText}", countText)
                }
                is WRecordingsConfirmTarget.ClearAll -> {
                    dialogTitle = stringResource(R.string.w_recordings_clear_all_title)
                    val countText = pluralStringResource(
                        R.plurals.w_recordings_segments_count,
                        displayTarget.segmentCount,
                        displayTarget.segmentCount,
                    )
                    // Bytes are turned into display text by the resolver, then substituted for the
                    // "{size}" token next to the segment count.
                    val sizeText = copyResolver.sizeText(displayTarget.totalBytes)
                    dialogBody = stringResource(R.string.w_recordings_clear_all_consequence)
                        .replace("{segmentsText}", countText)
                        .replace("{size}", sizeText)
                }
            }
            // Visibility follows the live target, while the text and the destructive flag follow
            // displayTarget. Before any target exists, isDestructive falls back to false.
            WConfirmDialog(
                visible = confirmTarget != null,
                title = dialogTitle,
                description = dialogBody,
                onDismiss = onConfirmCancel,
                onConfirm = onConfirmDelete,
                isDestructive = displayTarget?.isDestructive() ?: false,
            )
        }
    }
}

/**
 * Centred title and muted subtitle shown as a list item when there are no rows. Sizes come from
 * WRecordingsPageMetrics as plain sp, so they follow the user's font scale.
 */
@Composable
internal fun WRecordingsEmptyState(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Uses the older wear material Text with explicit colour and size rather than the
        // material3 typography used by the buttons.
        androidx.wear.compose.material.Text(
            text = stringResource(R.string.w_recordings_empty_title),
            color = WearDesignTokens.ink,
            fontSize = WRecordingsPageMetrics.emptyTitleFontSize.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        androidx.wear.compose.material.Text(
            text = stringResource(R.string.w_recordings_empty_subtitle),
            color = WearDesignTokens.inkMute,
            fontSize = WRecordingsPageMetrics.emptySubtitleFontSize.sp,
            textAlign = TextAlign.Center,
            lineHeight = WRecordingsPageMetrics.emptySubtitleLineHeight.sp,
        )
    }
}

@Composable
private fun WRecordingsViewAllButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The material3 Button is given only a minimum height, so a longer label can make it taller.
    val label = stringResource(R.string.w_recordings_view_all)
    val buttonContainerColor = WearDesignTokens.bgElevated
    val buttonContentColor = WearDesignTokens.inkSoft
    Button(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = WRecordingsPageMetrics.viewAllHeight.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = buttonContainerColor,
            contentColor = buttonContentColor,
        ),
    ) { Text(
        text = label,
        style = MaterialTheme.typography.labelSmall,
    ) }
}

/**
 * The Clear-all control: a rounded elevated chip with a destructive-colored 13-SP label.
 */
@Composable
private fun WRecordingsClearAllButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Modifier order matters here. The bottom padding comes before clip and background, so it acts
    // as an outer margin. The horizontal padding comes after clickable, so it widens the tappable
    // pill around the label.
    val label = stringResource(R.string.w_recordings_clear_all_button)
    Box(
        modifier = modifier
            .padding(bottom = WRecordingsPageMetrics.clearAllButtonMarginBottom.dp)
            .height(WRecordingsPageMetrics.clearAllButtonHeight.dp)
            .clip(WearDesignTokens.PILL)
            .background(WearDesignTokens.bgElevated)
            .clickable(
                onClickLabel = label,
                onClick = onClick,
            )
            .padding(horizontal = WRecordingsPageMetrics.actionButtonHorizontalPadding.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The metric is treated as dp and converted with toSp, which divides by fontScale. The
        // rendered size therefore ignores the font-size setting. For example, 13 at fontScale 1.3
        // becomes 10 sp, which draws at 13 dp.
        val density = LocalDensity.current
        androidx.wear.compose.material.Text(
            text = label,
            color = WearDesignTokens.destructive,
            fontSize = with(density) { WRecordingsPageMetrics.clearAllFontSize.dp.toSp() },
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Muted total line (segment count and size) heading the All list. Letter spacing follows the
 * screen scale; font size and line height stay fixed.
 */
@Composable
private fun WRecordingsTotalRow(
    segmentCount: Int,
    totalBytes: Long,
    modifier: Modifier = Modifier,
) {
    // The resolver formats the combined segment-count and size label.
    val context = LocalContext.current
    val copyResolver = remember(context) { AndroidWRecordingsCopyResolver(context) }
    val scale = LocalWRecordingsScale.current
    val density = LocalDensity.current

    // fixedSp divides by fontScale, keeping the size fixed in dp. scaledSp multiplies first: a
    // tracking of 0.5 with a factor of 1.2 becomes Dp(0.6) before conversion.
    fun Density.fixedSp(value: Float): TextUnit = Dp(value).toSp()
    fun Density.scaledSp(value: Float, factor: Float): TextUnit = Dp(value * factor).toSp()

    // Only letterSpacing uses the scale factor (scale.sx). Font size and line height go through
    // fixedSp.
    androidx.wear.compose.material.Text(
        text = copyResolver.totalLabel(segmentCount, totalBytes),
        modifier = modifier
            .fillMaxWidth()
            .padding(top = WRecordingsPageMetrics.totalMarginTop.dp)
            .padding(bottom = WRecordingsPageMetrics.totalMarginBottom.dp),
        color = WearDesignTokens.inkMute,
        fontSize = density.fixedSp(WRecordingsPageMetrics.totalFontSize),
        letterSpacing = density.scaledSp(WRecordingsPageMetrics.totalTracking, scale.sx),
        lineHeight = density.fixedSp(WRecordingsPageMetrics.totalLineHeight),
        textAlign = TextAlign.Center,
    )
}

/**
 * A swipe-to-delete segment row. Tapping opens the segment group, or resets the reveal first
 * when its actions are not covered.
 */
@Composable
private fun WRecordingsRowItem(
    row: WRecordingRow,
    onDeleteRequested: () -> Unit,
    onOpenGroup: (String) -> Unit,
) {
    // The reveal button's label is the w_confirm_ok string.
    val deleteText = stringResource(R.string.w_confirm_ok)
    // Reveal state is remembered per list item, so it follows the row through its key.
    val revealState = rememberRevealState()
    val scope = rememberCoroutineScope()
    // Both the button tap and a full swipe run this handler. It asks the page to set a confirm
    // target, then launches collapseRevealOnDelete on this row's scope.
    val requestDeleteAndCollapse: () -> Unit = {
        onDeleteRequested()
        scope.launch { collapseRevealOnDelete(revealState) }
    }
    SwipeToReveal(
        primaryAction = {
            PrimaryActionButton(
                onClick = requestDeleteAndCollapse,
                icon = { Icon(imageVector = Icons.Outlined.Delete, contentDescription = null) },
                text = { Text(deleteText) },
                modifier = Modifier.size(44.dp),
            )
        },
        onSwipePrimaryAction = requestDeleteAndCollapse,
        revealState = revealState,
    ) {
        // When the row is not Covered, the first tap launches coverRevealState and does not open
        // anything. A second tap, once Covered, calls onOpenGroup with the row's recordingId.
        WSegmentRow(
            rangeLabel = row.rangeLabel,
            metaLabel = row.metaLabel,
            onClick = {
                if (revealState.currentValue != RevealValue.Covered) {
                    scope.launch { coverRevealState(revealState) }
                } else {
                    onOpenGroup(row.recordingId)
                }
            },
        )
    }
}

/**
 * Recording All page: every row newest-first, headed by the total line and the clear-all
 * control. Each row is a swipe-to-delete [WSegmentRow] whose tap opens the segment group via
 * [onOpenGroup].
 */
@Composable
fun WRecordingsAllPage(
    viewModel: WRecordingsViewModel,
    onBack: () -> Unit,
    onOpenGroup: (recordingId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // rows is a state-backed flow, so any new list recomposes the page.
    val rows by viewModel.rows.collectAsState()
    // Keyed on the view model, so refresh runs once per instance rather than on every
    // recomposition.
    LaunchedEffect(viewModel) { viewModel.refresh() }
    // A null target means the dialog is hidden. A non-null target means it is shown for that row
    // or for clear-all.
    var confirmTarget by remember { mutableStateOf<WRecordingsConfirmTarget?>(null) }
    val scope = rememberCoroutineScope()
    // onConfirmDelete copies the target before clearing it, because clearing sets the delegated
    // state to null. The copy, possibly null, is handed to confirmRecordingsTarget.
    WRecordingsChrome(
        titleRes = R.string.w_recordings_all_title,
        onBack = onBack,
        listOwnsRotary = true,
        confirmTarget = confirmTarget,
        onConfirmCancel = { confirmTarget = null },
        onConfirmDelete = {
            val target = confirmTarget
            confirmTarget = null
            scope.launch { confirmRecordingsTarget(target, viewModel) }
        },
        toastController = viewModel.toastController,
        modifier = modifier,
    ) {
        // An empty list shows only the shared empty-state item, with no total line or clear-all
        // chip.
        if (rows.isEmpty()) {
            item(content = WRecordingsPageItems.allEmptyState)
        } else {
            // Totals are summed across all rows. For example, rows with 2 and 3 segments give 5.
            val totalSegments = rows.sumOf { it.segmentCount }
            val totalBytes = rows.sumOf { it.totalBytes }
            item { WRecordingsTotalRow(totalSegments, totalBytes) }
            // The clear-all confirm target snapshots the totals shown at render time.
            item {
                WRecordingsClearAllButton(
                    onClick = {
                        confirmTarget = WRecordingsConfirmTarget.ClearAll(
                            segmentCount = totalSegments,
                            totalBytes = totalBytes,
                        )
                    },
                )
            }
            rows.forEach { row ->
                if (row.showDateHeader) {
                    // Keys must be unique within the list. The "date:" prefix keeps a header's key
                    // apart from its row's key, even though both use the same recordingId.
                    item(key = "date:${row.recordingId}") {
                        WCompactListSubHeader(
                            text = row.dateLabel,
                            fontSize = WRecordingsPageMetrics.dateHeaderFontSize.sp,
                            color = WearDesignTokens.ink,
                        )
                    }
                }
                // Keying by recordingId keeps each row's remembered reveal state with that
                // recording when rows are added, removed or reordered.
                item(key = row.recordingId) {
                    WRecordingsRowItem(
                        row = row,
                        onDeleteRequested = { confirmTarget = WRecordingsConfirmTarget.Row(row) },
                        onOpenGroup = onOpenGroup,
                    )
                }
            }
        }
    }
}

/**
 * Recording Recent page: the newest two rows under the shared chrome, each a swipe-to-delete
 * [WSegmentRow], followed by a button leading to the All page.
 */
@Composable
fun WRecordingsRecentPage(
    viewModel: WRecordingsViewModel,
    onBack: () -> Unit,
    onViewAll: () -> Unit,
    onOpenGroup: (recordingId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Same flow and refresh rule as the All page.
    val rows by viewModel.rows.collectAsState()
    LaunchedEffect(viewModel) { viewModel.refresh() }
    // Each page keeps its own target, so a pending confirmation does not carry over between Recent
    // and All.
    var confirmTarget by remember { mutableStateOf<WRecordingsConfirmTarget?>(null) }
    val scope = rememberCoroutineScope()
    WRecordingsChrome(
        titleRes = R.string.w_recordings_recent_title,
        onBack = onBack,
        listOwnsRotary = false,
        confirmTarget = confirmTarget,
        onConfirmCancel = { confirmTarget = null },
        onConfirmDelete = {
            val target = confirmTarget as? WRecordingsConfirmTarget.Row
            confirmTarget = null
            if (target != null) scope.launch { deleteRecordingFromRow(viewModel, target) }
        },
        toastController = viewModel.toastController,
        modifier = modifier,
    ) {
        if (rows.isEmpty()) {
            // The empty case shows only the empty state, without the view-all button.
            item(content = WRecordingsPageItems.recentEmptyState)
        } else {
            // Only the newest two rows; the rest is reachable through the All page.
            rows.take(2).forEach { row ->
                if (row.showDateHeader) {
                    // Same "date:" key prefix as on the All page, for the same uniqueness reason.
                    item(key = "date:${row.recordingId}") {
                        WCompactListSubHeader(
                            text = row.dateLabel,
                            fontSize = WRecordingsPageMetrics.dateHeaderFontSize.sp,
                            color = WearDesignTokens.ink,
                        )
                    }
                }
                // Rows are keyed by recordingId as on the All page, so the reveal state stays with
                // the recording.
                item(key = row.recordingId) {
                    WRecordingsRowItem(
                        row = row,
                        onDeleteRequested = { confirmTarget = WRecordingsConfirmTarget.Row(row) },
                        onOpenGroup = onOpenGroup,
                    )
                }
            }
            // Added after the at most two rows, and only when the list is not empty.
            item { WRecordingsViewAllButton(onClick = onViewAll) }
        }
    }
}
