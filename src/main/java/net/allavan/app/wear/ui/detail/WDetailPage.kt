/*
 * Shows the playback detail screen for one recording segment on a watch. WDetailPage looks up the
 * segment in the view model and finds its audio file on the IO dispatcher. It then builds the
 * display info, opens the file in a WPlaybackController and polls playback progress, sending taps
 * through WPlaybackPolicy. It keeps two local copies of the controller's state, visualState and
 * progress, and must refresh them after every controller call because nothing watches the
 * controller. WDetailContent takes only plain values and lays out the title, play button, progress
 * bar, duration and toast, sized by WScreenScale factors.
 */
package net.allavan.app.wear.ui.detail

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.Text
import androidx.wear.compose.material3.FilledIconButton
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.IconButtonDefaults
import androidx.wear.compose.material3.ScreenScaffold

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import net.allavan.app.wear.R
import net.allavan.app.wear.ui.common.WScreenScale
import net.allavan.app.wear.ui.common.WToast
import net.allavan.app.wear.ui.common.rememberWScreenScale
import net.allavan.app.wear.ui.geometry.circularChordWidth
import net.allavan.app.wear.ui.list.AndroidWRecordingsCopyResolver
import net.allavan.app.wear.ui.list.WRecordingsViewModel
import net.allavan.app.wear.ui.theme.WearDesignTokens

/** Detail page for a single recording segment: locates its audio file and offers playback. */
@Composable
fun WDetailPage(
    viewModel: WRecordingsViewModel,
    recordingId: String?,
    segmentId: String,
    isListening: Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // A null recordingId gives an empty list, so item is null. The lookup is repeated only when
    // recordingId or segmentId changes, not when the view model's segments change.
    val item = remember(recordingId, segmentId) {
        recordingId?.let { viewModel.segmentsOf(it) }.orEmpty()
            .firstOrNull { it.identityKey == segmentId }
    }

    // Leave the page when the segment cannot be found.
    LaunchedEffect(item == null) {
        // The effect is keyed on the Boolean, so it restarts only when the segment's presence
        // flips. It was launched before the return below, so it still runs when nothing else is
        // composed.
        if (item == null) onBack()
    }
    val segment = item ?: return
    val missingMsg = stringResource(R.string.w_detail_file_missing)

    // Both states are keyed on segmentId, so moving to another segment clears them. fileChecked
    // tells "not searched yet" apart from "searched and not found".
    var audioFile by remember(segmentId) { mutableStateOf<File?>(null) }
    var fileChecked by remember(segmentId) { mutableStateOf(false) }
    // Locate the audio file off the main thread; go back if it is missing.
    LaunchedEffect(segmentId) {
        val located = withContext(Dispatchers.IO) {
            viewModel.locate(segmentId)
        }
        audioFile = located
        fileChecked = true
        if (located == null) {
            viewModel.toastController.show(missingMsg)
            onBack()
        }
    }
    // Until the search ends, the page renders with audioFile null, so the button stays disabled.
    // Once the file is known to be missing, nothing is rendered while onBack navigates away.
    if (fileChecked && audioFile == null) return

    val resolver = remember(context) { AndroidWRecordingsCopyResolver(context) }

    // Rebuilt only when segment changes. The formatter lambda turns a null duration into the
    // placeholder text and formats any other value through the local resolver.
    val info = remember(segment) {
        WDetailModel.of(segment, viewModel.copyResolver) { durationMs ->
            durationMs?.let { resolver.durationText(it) } ?: AndroidWRecordingsCopyResolver.UNKNOWN_TIME_PLACEHOLDER
        }
    }

    // Rebuilt per context. The DisposableEffect below is keyed on the same controller, so a
    // replaced controller is closed before its successor is used.
    val controller = remember(context) { WPlaybackController(WMediaPlayerAudioPlayer(context)) }
    DisposableEffect(controller) {
        onDispose { controller.close() }
    }

    // Plain snapshots of the controller's fields, which Compose does not observe.
    var visualState by remember(controller) { mutableStateOf(controller.state) }
    var progress by remember(controller) { mutableStateOf(controller.progressFraction) }

    // Open the located file once it is known.
    LaunchedEffect(audioFile, isListening) {
        val f = audioFile ?: return@LaunchedEffect
        // Runs again when isListening changes, so the file is reopened with the new flag.
        controller.open(f.absolutePath, true, isListening)
        visualState = controller.state
        progress = controller.progressFraction
    }

    // Poll progress while playing and stop once the clip nears its end.
    LaunchedEffect(visualState) {
        // Keyed on visualState, so only a state write starts or stops this loop. It waits one
        // interval before the first read, then copies progress every 200 ms.
        if (visualState == WPlaybackState.Playing) {
            delay(PROGRESS_POLL_INTERVAL_MS)
            while (true) {
                progress = controller.progressFraction
                // Near the end, togglePlay is called to stop playback; a player that stopped by
                // itself (the clip ended, audio focus lost) is only shown as paused. The visualState
                // write then relaunches this effect, and the relaunched effect stays idle unless the
                // state is still Playing.
                if (controller.state != WPlaybackState.Playing || controller.isNearEnd()) {
                    if (controller.state == WPlaybackState.Playing) controller.togglePlay()
                    visualState = controller.state
                    progress = controller.progressFraction
                    break
                }
                delay(PROGRESS_POLL_INTERVAL_MS)
            }
        }
    }

    // True once the file has been found; it stays false while the search is still running.
    val playbackReady = audioFile != null
    val listeningMsg = stringResource(R.string.w_detail_blocked_listening)
    val errorMsg = stringResource(R.string.w_detail_playback_error)
    val toast by viewModel.toastController.current.collectAsState()

    val playing = visualState == WPlaybackState.Playing
    val playbackError = visualState == WPlaybackState.Error

    // The checks run in order: ignore taps until the file is found, show the error toast without
    // asking the policy, then let the policy decide. Only Allow touches the controller. Copying
    // the new state afterwards is what starts or stops the polling effect.
    fun onPlayTap() {
        if (!playbackReady) return
        if (visualState == WPlaybackState.Error) {
            viewModel.toastController.show(errorMsg)
            return
        }
        when (WPlaybackPolicy.canPlay(isListening, true)) {
            WPlayDecision.BlockedByListening -> viewModel.toastController.show(listeningMsg)
            WPlayDecision.FileMissing -> viewModel.toastController.show(missingMsg)
            WPlayDecision.Allow -> {
                controller.togglePlay()
                visualState = controller.state
                progress = controller.progressFraction
            }
        }
    }

    val toastController = viewModel.toastController
    WDetailContent(
        info = info,
        playing = playing,
        playbackReady = playbackReady,
        playbackError = playbackError,
        progressFraction = progress,
        toastMessage = toast,
        onToastDismissed = toastController::dismiss,
        onPlayTap = ::onPlayTap,
        modifier = modifier,
    )
}

/**
 * Stateless: every value and callback comes from the caller. BoxWithConstraints supplies maxWidth
 * and maxHeight for the scale factors. WToast is drawn after the scaffold, so it sits above the
 * rest of the page.
 */
@Composable
fun WDetailContent(
    info: WDetailInfo,
    playing: Boolean,
    playbackReady: Boolean,
    playbackError: Boolean,
    progressFraction: Float,
    toastMessage: String?,
    onToastDismissed: () -> Unit,
    onPlayTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        val scale = rememberWScreenScale(maxWidth, maxHeight)
        ScreenScaffold(
            modifier = Modifier.fillMaxSize(),
            timeText = {},
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = scale.sy.scaledDp(WDetailPageMetrics.safeTop)),
            ) {
                WDetailHeader(
                    title = info.title,
                    scale = scale,
                )
            }

            Box(
                modifier = Modifier
                    .offset(x = scale.sx.scaledDp(WDetailPageMetrics.midLeft), y = scale.sy.scaledDp(WDetailPageMetrics.midTop))
                    .size(width = scale.sx.scaledDp(WDetailPageMetrics.midWidth), height = scale.sy.scaledDp(WDetailPageMetrics.midHeight)),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(scale.sy.scaledDp(WDetailPageMetrics.contentGap)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    WDetailPlayButton(
                        playing = playing,
                        enabled = playbackReady,
                        dimmed = !playbackReady || playbackError,
                        scale = scale,
                        onTap = onPlayTap,
                    )
                    WDetailProgressBar(
                        progressFraction = progressFraction,
                        scale = scale,
                    )
                    val density = LocalDensity.current
                    Text(
                        text = info.durationLabel,
                        color = WearDesignTokens.inkMute,
                        fontSize = scale.sy.scaledSp(WDetailPageMetrics.durationFontSize, density),
                    )
                }
            }
        }
        WToast(
            message = toastMessage,
            onDismissed = onToastDismissed,
        )
    }
}

/**
 * On round screens, radiusPx is non-null and the title width becomes the circle's chord at 39.5
 * times syPx. Otherwise it keeps the full width. Horizontal padding is applied after the chord, so
 * it falls inside the chord.
 */
@Composable
private fun WDetailHeader(
    title: String,
    scale: WScreenScale,
) {
    val density = LocalDensity.current
    val radius = scale.radiusPx
    // On round screens the title is narrowed to the chord of the circle at its height.
    val inset = Modifier
        .fillMaxWidth()
        .let { chord ->
            if (radius != null) {
                // Centers the narrowed box inside the full width, so the chord stays symmetric.
                chord.wrapContentWidth(Alignment.CenterHorizontally)
                    .circularChordWidth(radius, scale.syPx * 39.5f, scale.hPx)
            } else {
                chord
            }
        }
        .padding(horizontal = scale.sx.scaledDp(WDetailPageMetrics.headerPaddingHorizontal))
        .padding(bottom = scale.sy.scaledDp(WDetailPageMetrics.headerMarginBottom))

    Text(
        text = title,
        modifier = inset,
        color = WearDesignTokens.ink,
        fontSize = scale.sy.scaledSp(WDetailPageMetrics.headerFontSize, density),
        fontWeight = FontWeight(WDetailPageMetrics.headerFontWeight),
        letterSpacing = scale.sx.scaledSp(WDetailPageMetrics.headerTracking, density),
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun WDetailPlayButton(
    playing: Boolean,
    enabled: Boolean,
    dimmed: Boolean,
    scale: WScreenScale,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val label = stringResource(if (playing) R.string.w_detail_pause else R.string.w_detail_play)
    // The smaller factor keeps the button circular. For example, sx 1.2 and sy 0.9 give 0.9, so
    // both sides are playButtonSize times 0.9.
    val uniform = minOf(scale.sx, scale.sy)
    val sizeDp = (WDetailPageMetrics.playButtonSize * uniform).dp
    val iconDp = (WDetailPageMetrics.playIconSize * uniform).dp
    FilledIconButton(
        onClick = onTap,
        modifier = modifier
            .size(sizeDp)
            .alpha(if (dimmed) WDetailPageMetrics.disabledAlpha else 1f)
            .semantics {
                // The label names the action a tap will take: pause while playing, play otherwise.
                contentDescription = label
            },
        enabled = enabled,
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = WearDesignTokens.accent,
            contentColor = WearDesignTokens.onAccent,
            disabledContainerColor = WearDesignTokens.accent,
            disabledContentColor = WearDesignTokens.onAccent,
        ),
    ) {
        if (playing) {
            WDetailPauseGlyph(
                tint = WearDesignTokens.onAccent,
                modifier = Modifier.size(iconDp),
            )
        } else {
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(iconDp),
                tint = WearDesignTokens.onAccent,
            )
        }
    }
}

@Composable
private fun WDetailPauseGlyph(
    tint: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        drawPauseGlyph(tint)
    }
}

/** Draws two rounded bars centered horizontally, spanning the full height. */
private fun DrawScope.drawPauseGlyph(tint: Color) {
    // For a 100-wide canvas: bars 28 wide, gap 16, total 72, startX 14. The second bar starts at
    // 58 and ends at 86, so both side margins are 14. The corner radius is 7.
    val barWidth = size.width * 0.28f
    val gap = size.width * 0.16f
    val totalWidth = barWidth * 2f + gap
    val startX = (size.width - totalWidth) / 2f
    val corner = CornerRadius(barWidth * 0.25f, barWidth * 0.25f)
    drawRoundRect(
        color = tint,
        topLeft = Offset(startX, 0f),
        size = Size(barWidth, size.height),
        cornerRadius = corner,
    )
    drawRoundRect(
        color = tint,
        topLeft = Offset(startX + barWidth + gap, 0f),
        size = Size(barWidth, size.height),
        cornerRadius = corner,
    )
}

@Composable
private fun WDetailProgressBar(
    progressFraction: Float,
    scale: WScreenScale,
    modifier: Modifier = Modifier,
) {
    // Width and height are scaled separately, so the track follows the screen's aspect ratio.
    val width = (WDetailPageMetrics.progressTrackWidth * scale.sx).dp
    val height = (WDetailPageMetrics.progressTrackHeight * scale.sy).dp
    // 50 percent corners turn both ends of the track into half circles.
    val shape = RoundedCornerShape(50)
    Box(
        modifier = modifier
            .width(width)
            .height(height)
            .clip(shape)
            .background(WearDesignTokens.trackPlayback),
    ) {
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(progressFraction.coerceIn(0f, 1f))
                .clip(shape)
                .background(WearDesignTokens.accent),
        )
    }
}

/**
 * The receiver is a scale factor and the argument a design value; sy 1.1 with 20 gives 22.dp.
 */
private fun Float.scaledDp(factor: Float): Dp = (this * factor).dp

/**
 * The value goes through dp before toSp, which divides out the font scale, so text size follows
 * the layout scale and not the system font setting.
 */
private fun Float.scaledSp(factor: Float, density: Density): TextUnit =
    with(density) { (this@scaledSp * factor).dp.toSp() }

/**
 * Used both for the first wait and for each later poll in the progress loop.
 */
private const val PROGRESS_POLL_INTERVAL_MS = 200L
