/*
 * Tests playback on the recording detail page. Each test seeds a paired watch with one segment,
 * captures every MediaPlayer shadow Robolectric creates, and reaches the page through Recordings,
 * then the session row, then the segment row. The tests drive Play and Pause and check both the
 * button label and the shadow player's state. They also cover a transient loss of audio focus,
 * playback refused while recording, and a file deleted while the list is still showing it.
 */
package net.allavan.app.wear.ui.detail

import android.Manifest
import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.nio.file.Files
import net.allavan.app.wear.ui.storePairedSession
import net.allavan.app.wear.ui.writeSegment
import net.allavan.stubs.Watch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Watch.SCREEN)
class WDetailPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val watch = Watch(compose, Files.createTempDirectory("watch").toFile())
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Filled by the create listener in creation order; tests take the last entry as the player the
     * page made.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    /**
     * Kept so the last test can delete the file from under the list.
     */
    private lateinit var segment: java.io.File

    private fun pairedWatchWithASegment() {
        watch.boot(fresh = true)
        storePairedSession(context)
        // The listener is registered before launch, so every player the page creates is captured.
        // The sidecar span of ten minutes gives the 10 min 0 s labels, while 160_000 bytes at 32
        // bytes a millisecond is 5 000 ms of audio.
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow -> players += shadow }
        // Five seconds of audio.
        segment = writeSegment(context, "rec-a", "ls-a", 0, "2026-03-02T14:00:00Z", "2026-03-02T14:10:00Z", bytes = 160_000)
    }

    private fun openTheSegment() {
        watch.perform("tap:Recordings")
        // Rows are picked by their text: the session's time range, then the segment's duration and
        // size, where 160_000 bytes shows as 0.2 MB.
        watch.perform("tap:14:00–14:10")
        watch.perform("tap:10 min 0 s · 0.2 MB")
    }

    @Test
    fun aSegmentPlaysAndPausesWithItsProgress() {
        pairedWatchWithASegment()
        watch.launch()
        openTheSegment()
        watch.node("14:00–14:10").assertIsDisplayed()
        watch.node("10 min 0 s").assertIsDisplayed()
        watch.perform("tap:Play")
        watch.node("Pause").assertIsDisplayed()
        val player = players.last()
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        watch.pass(1_000)
        // After 1 000 ms of advanced time the position must be at least 900, which leaves slack
        // for when playback began.
        assertTrue(player.currentPositionRaw >= 900)

        watch.perform("tap:Pause")
        watch.node("Play").assertIsDisplayed()
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.state)
        // Played again, it stops by itself near the end of the clip.
        watch.perform("tap:Play")
        // Passing 5 000 ms more runs past what is left of the clip, so the label returns to Play
        // without a tap.
        watch.pass(5_000)
        watch.node("Play").assertIsDisplayed()
    }

    @Test
    fun playbackStoppedByALostAudioFocusShowsPlayAndOneTapPlaysOn() {
        pairedWatchWithASegment()
        watch.launch()
        openTheSegment()
        watch.perform("tap:Play")
        // Another app takes the audio focus for a moment, and the player pauses.
        val audio = context.getSystemService(AudioManager::class.java)!!
        // Calls the listener of the last focus request directly with a transient loss, as the
        // system would when another app takes focus.
        shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        watch.pass(1_000)
        // A single tap has to resume, so the page treats a focus-loss pause as not playing.
        watch.perform("tap:Play")
        watch.node("Pause").assertIsDisplayed()
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
    }

    @Test
    fun playingIsRefusedWhileRecordingAndAMissingFileLeavesThePage() {
        pairedWatchWithASegment()
        // Recording needs the microphone and notification permissions; granting them before launch
        // lets the face tap start recording with no prompt.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        watch.launch()
        watch.perform("tap:Tap to record")
        watch.node("LIVE").assertIsDisplayed()
        openTheSegment()
        watch.perform("tap:Play")
        watch.passUntil { watch.shows("Recording now") }
        watch.node("Play").assertIsDisplayed()
        // Besides the message, no captured player ever reached STARTED.
        assertTrue(players.none { it.state == ShadowMediaPlayer.State.STARTED })

        watch.perform("back")
        // The file is deleted while the list still shows its row, so reopening the row exercises
        // the missing-file path. The page then closes, which leaves no node with the duration
        // label.
        segment.delete()
        watch.perform("tap:10 min 0 s · 0.2 MB")
        watch.passUntil { watch.shows("File not found") }
        assertTrue(compose.onAllNodes(hasText("10 min 0 s")).fetchSemanticsNodes().isEmpty())
    }
}
