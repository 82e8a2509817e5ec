/*
 * Builds the watch's main screen as a vertical pager of three pages, with constants that map page
 * indices to the recorder, list and settings content the caller passes in. The caller owns the
 * PagerState. The composable wraps that state in a rotary behavior that triggers view haptics on
 * page flips and at limits. It then hosts a VerticalPager inside a VerticalPagerScaffold whose
 * page indicator fades out. Each page is drawn through AnimatedPage over a black scrim.
 */
package net.allavan.app.wear.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.wear.compose.foundation.pager.PagerDefaults
import androidx.wear.compose.foundation.pager.PagerState
import androidx.wear.compose.foundation.pager.VerticalPager
import androidx.wear.compose.material3.AnimatedPage
import androidx.wear.compose.material3.PagerScaffoldDefaults
import androidx.wear.compose.material3.VerticalPagerScaffold
import net.allavan.app.wear.ui.input.WPagerRotaryBehavior
import net.allavan.app.wear.ui.input.WPagerRotaryHaptics

/** @Description 手表端主入口纵向 Pager：录音 / 列表 / 设置共 3 页。 */
const val WEAR_PAGE_RECORDER = 0

const val WEAR_PAGE_LIST = 1

const val WEAR_PAGE_SETTINGS = 2

const val WEAR_MAIN_PAGE_COUNT = 3

/**
 * 手表主 Pager，统一由 [VerticalPagerScaffold] 承载，
 * 外加 `WPagerRotaryBehavior` 提供的旋转列翻页与边界反馈。
 *
 * @Description 第 0 页为 [recorderPage]，第 1 页为 [listPage]，其余为 [settingsPage]。
 */
@Composable
fun WearMainPager(
    pagerState: PagerState,
    modifier: Modifier = Modifier,
    recorderPage: @Composable () -> Unit,
    listPage: @Composable () -> Unit,
    settingsPage: @Composable () -> Unit,
) {
    val view = LocalView.current
    // Keyed on both the view and the pager state, so the behavior and its haptic callbacks are
    // rebuilt only when either one changes. Otherwise the same instance is kept across
    // recompositions, and the callbacks always call the current view.
    val rotaryBehavior = remember(view, pagerState) {
        WPagerRotaryBehavior(
            pagerState = pagerState,
            onPageFlip = {
                view.performHapticFeedback(WPagerRotaryHaptics.flipId)
            },
            onLimit = {
                view.performHapticFeedback(WPagerRotaryHaptics.limitId)
            },
        )
    }
    VerticalPagerScaffold(
        pagerState = pagerState,
        modifier = modifier,
        pageIndicatorAnimationSpec = PagerScaffoldDefaults.FadeOutAnimationSpec,
    ) {
        // The pager uses the same PagerState as the scaffold and the rotary behavior, so swipes,
        // rotary input and the indicator all act on one page position.
        VerticalPager(
            state = pagerState,
            flingBehavior = PagerDefaults.snapFlingBehavior(
                state = pagerState,
                maxFlingPages = 0,
                snapAnimationSpec = PagerDefaults.SnapAnimationSpec,
                snapPositionalThreshold = PagerScaffoldDefaults.LowSnapPositionalThreshold,
            ),
            rotaryScrollableBehavior = rotaryBehavior,
        ) { page ->
            AnimatedPage(
                pageIndex = page,
                pagerState = pagerState,
                contentScrimColor = Color.Black,
            ) {
                // Pages 0 and 1 map to the recorder and list pages. Every other index, such as 2
                // or anything beyond it, falls to the settings page.
                when (page) {
                    WEAR_PAGE_RECORDER -> recorderPage()
                    WEAR_PAGE_LIST -> listPage()
                    else -> settingsPage()
                }
            }
        }
    }
}
