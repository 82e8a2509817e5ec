/*
 * Base class for watch scenario tests. Each instance gets its own temporary home holding the stub
 * backend's server directory and the simulated watch. pairedWatch reaches the recorder face by
 * redeeming a pairing code and storing the session directly, without going through the pairing
 * screens.
 */
package net.allavan.app.wear.recording

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import net.allavan.app.native_.link.session.WatchSessionState
import net.allavan.app.wear.pairing.DeviceSessionClient
import net.allavan.app.wear.pairing.SharedPrefsWatchSessionStore
import net.allavan.app.wear.session.WatchSessionMachineHolder
import net.allavan.stubs.Backend
import net.allavan.stubs.Watch
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A watch and its backend, with a device session stored as pairing stores it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Watch.SCREEN)
abstract class PairedWatchTest {
    @get:Rule val compose = createEmptyComposeRule()
    protected val home: File = Files.createTempDirectory("watch").toFile()
    protected val backend = Backend(File(home, "server"))
    protected val watch = Watch(compose, home)
    protected val context: Context get() = ApplicationProvider.getApplicationContext()

    @After fun stopBackend() = backend.stop()

    /** Boots the paired watch onto its recorder face; [beforeLaunch] runs in the new process first. */
    protected fun pairedWatch(beforeLaunch: () -> Unit = {}) {
        // The fresh boot comes first, so whatever beforeLaunch sets is in place when launch starts
        // the app.
        watch.boot(fresh = true)
        beforeLaunch()
        val session = runBlocking {
            // Redeems a new pairing code on the backend; a null session fails the test at the !!
            // below.
            DeviceSessionClient(OkHttpClient()).redeem(backend.baseUrl, backend.newPairingCode(), null, "installation-1", backend.tenantId)
        }
        WatchSessionMachineHolder.authManager(context).store(session!!)
        // Written after the session is stored, so launch finds both the session and an active
        // session state.
        SharedPrefsWatchSessionStore(context).write(WatchSessionState.SessionActive)
        watch.launch()
    }

    /**
     * Every .aac file under Recordings, across all recordings, sorted by file name.
     */
    protected fun segments(): List<File> =
        File(context.filesDir, "Recordings").walk().filter { it.name.endsWith(".aac") }.sortedBy { it.name }.toList()
}
