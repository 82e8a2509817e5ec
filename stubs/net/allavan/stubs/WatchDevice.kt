// The README's start: boots the watch (Watch) and runs the steps given with -Dsteps, saving a PNG
// of the screen after the launch and after each step in target/watch/shots/.
//
// The phone and the backend are in reach: -Dphone=reject makes the phone turn the SAS down,
// -Dphone=none leaves it out. -Dmic=<file.wav> has the microphone play that recording.
//
//   mvn -B -q test -Dtest=WatchDevice -Dsteps="tap:Start;allow;wait:6000" [-Dfresh=true] [-Dphone=...] [-Dmic=...]
package net.allavan.stubs

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Watch.SCREEN)
class WatchDevice {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val fresh = System.getProperty("fresh") == "true"
        if (fresh) File("target/watch/server").deleteRecursively()
        val backend = Backend(File("target/watch/server"))
        val phone = when (System.getProperty("phone")) {
            "none" -> null
            "reject" -> Phone(backend, confirmSas = false)
            else -> Phone(backend)
        }
        val microphone = PacedMicrophone(System.getProperty("mic")?.let(::File))
        val watch = Watch(compose, phone = phone, microphone = microphone)
        watch.boot(fresh)
        try {
            watch.launch()
            watch.shot("launch")
            for (step in System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
                watch.perform(step)
                watch.shot(step)
            }
        } finally {
            watch.powerOff()
            backend.stop()
        }
    }
}
