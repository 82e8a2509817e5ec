/*
 * Checks the paired main screen's pager: the nav buttons open their pages, the crown moves one
 * page per gesture, and haptic feedback marks a flip and the first page's limit. The test finds
 * the Compose view in the activity's view tree so it can read the haptic feedback Robolectric
 * recorded on it. It resets that record before each gesture, so each assertion sees only the
 * newest feedback.
 */
package net.allavan.app.wear.ui

import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performRotaryScrollInput
import androidx.test.core.app.ApplicationProvider
import java.nio.file.Files
import net.allavan.stubs.Watch
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Watch.SCREEN)
class WearMainPagerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val watch = Watch(compose, Files.createTempDirectory("watch").toFile())

    /**
     * Searches the view tree depth-first for the first view whose class simple name is
     * AndroidComposeView, returning null when the subtree has none.
     */
    private fun composeView(view: View): View? =
        if (view.javaClass.simpleName == "AndroidComposeView") view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeView(group.getChildAt(it)) } }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun navButtonsOpenTheirPagesAndTheCrownFlipsOnePagePerTurnWithHaptics() {
        watch.boot(fresh = true)
        storePairedSession(ApplicationProvider.getApplicationContext())
        watch.launch()
        watch.perform("tap:Recordings")
        watch.node("No recordings").assertIsDisplayed()
        // A negative crown turn moves back one page, here from Recordings to the face.
        watch.perform("crown:-300")
        watch.node("Tap to record").assertIsDisplayed()
        watch.perform("tap:Settings")
        watch.node("Low-data mode").assertIsDisplayed()

        val view = composeView(watch.top().window.decorView)!!
        val haptics = shadowOf(view)
        // The shadow keeps the last haptic constant in a private field; setting it to -1 means
        // "nothing since the reset", the value checked at the end.
        fun clearHaptics() = ReflectionHelpers.setField(haptics, "hapticFeedbackPerformed", -1)
        clearHaptics()
        // A long turn still flips a single page.
        compose.onRoot().performRotaryScrollInput {
            // Ten steps of -150 spaced 20 ms apart form one gesture of -1500 in total, several
            // times the -300 that flips a page elsewhere, yet only one page moves.
            repeat(10) {
                rotateToScrollVertically(-150f)
                advanceEventTime(20)
            }
        }
        // Lets the page animation finish before checking which page is shown.
        watch.settle()
        watch.node("No recordings").assertIsDisplayed()
        assertEquals(HapticFeedbackConstants.CONTEXT_CLICK, haptics.lastHapticFeedbackPerformed())
        watch.perform("crown:-300")
        watch.node("Tap to record").assertIsDisplayed()

        // At the first page a turn back reports the limit, once per gesture.
        clearHaptics()
        // On the face, the first page, a back turn cannot move, and this first gesture reports the
        // limit with CONTEXT_CLICK.
        compose.onRoot().performRotaryScrollInput { rotateToScrollVertically(-300f) }
        assertEquals(HapticFeedbackConstants.CONTEXT_CLICK, haptics.lastHapticFeedbackPerformed())
        clearHaptics()
        // A second back turn at the limit leaves the record at -1, so no further feedback is
        // given, and the face stays on screen.
        compose.onRoot().performRotaryScrollInput { rotateToScrollVertically(-300f) }
        assertEquals(-1, haptics.lastHapticFeedbackPerformed())
        watch.node("Tap to record").assertIsDisplayed()
    }
}
