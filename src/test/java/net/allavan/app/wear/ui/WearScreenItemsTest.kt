/*
 * Checks items that show briefly or only inside dialogs: the app's name while the session is still
 * being read, the icon colours on the re-authorize dialog's buttons, and the pairing screen of a
 * watch that is already paired. An icon is checked by drawing the topmost window into a bitmap and
 * looking for its exact colour.
 */
package net.allavan.app.wear.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.nio.file.Files
import net.allavan.app.wear.session.WatchSessionMachineHolder
import net.allavan.app.wear.ui.theme.WearDesignTokens
import net.allavan.stubs.Watch
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Watch.SCREEN)
class WearScreenItemsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val watch = Watch(compose, Files.createTempDirectory("watch").toFile())
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Whether the middle of the dialog button labelled [description] shows [ink] (its icon). */
    private fun buttonShows(description: String, ink: Color): Boolean {
        // Bounds are in window coordinates, which match the pixels of the dialog bitmap drawn
        // below.
        val bounds = watch.node(description).fetchSemanticsNode().boundsInWindow
        // The last window view is taken as the dialog, the most recently added window.
        val dialog = WindowManagerGlobal.getInstance().windowViews.last()
        val screen = Bitmap.createBitmap(dialog.width, dialog.height, Bitmap.Config.ARGB_8888)
        dialog.draw(Canvas(screen))
        // The inset is a quarter of the width and is applied on all four sides, vertically as
        // well. For a 48-pixel-wide button it is 12, so the scan covers the middle 24 pixels
        // across and any pixel equal to ink makes the result true.
        val inset = bounds.width / 4
        return (bounds.left + inset).toInt().until((bounds.right - inset).toInt()).any { x ->
            (bounds.top + inset).toInt().until((bounds.bottom - inset).toInt()).any { y -> screen.getPixel(x, y) == ink.toArgb() }
        }
    }

    @Test
    fun theStartupPlaceholderDialogButtonsAndPairAgainShowTheirItems() {
        watch.boot(fresh = true)
        storePairedSession(context)
        // While the session is still being read, the app's name shows.
        synchronized(WatchSessionMachineHolder) {
            watch.launch()
            watch.node("Allavan").assertIsDisplayed()
        }
        watch.settle()

        watch.perform("tap:Settings")
        watch.perform("tap:Re-authorize")
        assertTrue(buttonShows("Cancel", WearDesignTokens.ink))
        assertTrue(buttonShows("Confirm", WearDesignTokens.onAccent))
        watch.perform("tap:Cancel")

        // Opens the pairing screen directly on a watch that is already paired, which shows the
        // paired message and Pair again instead of Start.
        watch.top().startActivity(Intent(context, PairingActivity::class.java))
        watch.settle()
        watch.node("This watch is paired.").assertIsDisplayed()
        watch.node("Pair again").assertIsDisplayed()
    }
}
