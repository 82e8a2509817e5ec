// The README's start: boots the watch (Watch) and runs the steps given with -Dsteps, saving a PNG
// of the screen after the launch and after each step in target/watch/shots/.
//
//   mvn -B -o -q test -Dtest=WatchDevice -Dsteps="tap:Start;allow;wait:3000" [-Dfresh=true]
package net.allavan.stubs

import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
        val watch = Watch(compose)
        watch.boot(fresh = System.getProperty("fresh") == "true")
        watch.launch()
        watch.shot("launch")
        for (step in System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            watch.perform(step)
            watch.shot(step)
        }
        watch.powerOff()
    }
}
