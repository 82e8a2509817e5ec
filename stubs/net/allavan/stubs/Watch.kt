// Stands in for the watch itself: starts the app the way Android would (WearApplication, then the
// manifest's launcher activity) under Robolectric, on a round watch screen with native graphics, and
// plays only the device's part that Robolectric leaves out: it launches the activities and builds
// the services the app starts, runs the WorkManager work it enqueues, delivers alarms as the clock
// moves, answers permission dialogs, brings a phone (Phone) in reach when the watch advertises and
// installs the stand-ins of stubs/. The app data dir (and the
// keystore) are kept in target/watch/ between runs unless -Dfresh=true.
//
// Steps: tap:<text or content description>, hold:<text or description>:<ms>,
// swipe:left|right|up|down[:<text or description>] (across the screen, or across that node),
// crown:<pixels, negative turns back> (crown turns and screen swipes go to the topmost window that
// scrolls), back, allow, deny (the permission dialog), notification:<its title or text> (taps it),
// wait:<ms>.
// WatchDevice (the start) runs them; tests drive a Watch the same way.
package net.allavan.stubs

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaFormat
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performRotaryScrollInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import net.allavan.app.native_.upload.UploadWorkerDependencies
import net.allavan.app.wear.logging.WearLogging
import kotlinx.coroutines.cancel
import net.allavan.app.wear.recording.WearRecordingLayer
import net.allavan.app.wear.recording.WearRecordingService
import net.allavan.app.wear.recording.WearRecordingServiceDelegate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import net.allavan.app.wear.session.WatchSessionMachineHolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class Watch(
    private val compose: ComposeTestRule,
    private val home: File = File("target/watch"),
    /** The paired phone, in reach of the watch; null when no phone is near. */
    private val phone: Phone? = null,
    val microphone: PacedMicrophone = PacedMicrophone(),
) {
    companion object {
        /** A round watch screen, 454 px across. */
        const val SCREEN = "w227dp-h227dp-small-notlong-round-watch-xhdpi-keyshidden-nonav"

        /** The process each AudioRecord was opened in; kept across watches, as tests share one JVM. */
        private val owners = java.util.WeakHashMap<AudioRecord, Any>()

        private const val DEVICE_IN_BUILTIN_MIC = 0x80000004.toInt()
        private const val DEVICE_IN_BLUETOOTH_SCO_HEADSET = 0x80000008.toInt()
    }

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val saved = File(home, "data")
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val stopped = mutableSetOf<ActivityController<out Activity>>()
    private var process = Any()
    private val audio get() = app.getSystemService(AudioManager::class.java)!!
    private val services = mutableMapOf<ComponentName, ServiceController<out Service>>()
    private val periodicRunAt = mutableMapOf<java.util.UUID, Long>()
    private var shots = 0

    /** Powers the watch on: restores the data it kept (unless [fresh]) and sets up the device's parts. */
    fun boot(fresh: Boolean) {
        newProcess()
        if (fresh) listOf(saved, File(home, "keystore"), File(home, "permissions"), File(home, "shots")).forEach { it.deleteRecursively() }
        if (saved.exists()) saved.copyRecursively(app.dataDir, overwrite = true)
        File(home, "permissions").takeIf { it.exists() }?.readLines()?.forEach { line ->
            permissions[line.substringBefore(' ')] = line.substringAfter(' ')
        }
        applyPermissions()
        AndroidKeyStoreStandIn.install(File(home, "keystore").also { it.parentFile.mkdirs() })
        // An AudioRecord of a process that died reads an error, so its capture thread ends with it.
        // Each one the app opens gets an audio session of its own, as the audio system hands out.
        val process = Any().also { this.process = it }
        ShadowAudioRecord.setSourceProvider { record ->
            if (record.audioSessionId == 0) {
                AudioRecord::class.java.getDeclaredField("mSessionId").apply { isAccessible = true }.setInt(record, owners.size + 1)
            }
            if (owners.getOrPut(record) { process } === process) microphone
            else object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean) = AudioRecord.ERROR_DEAD_OBJECT
            }
        }
        ShadowAlarmManager.setAutoSchedule(true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        freeStorage(6_000_000_000L)
        // The watch's own microphone is its only input, and the one the system routes to: the
        // communication device is its speaker, an output, as Android lists only outputs there.
        val builtIn = inputDevice(AudioDeviceInfo.TYPE_BUILTIN_MIC, DEVICE_IN_BUILTIN_MIC)
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        shadowOf(audio).setInputDevices(listOf(builtIn))
        shadowOf(audio).setAvailableCommunicationDevices(listOf(speaker))
        audio.setCommunicationDevice(speaker)
        audio.mode = AudioManager.MODE_NORMAL
        // The AAC encoder passes the PCM through; as the device's, its input buffers take a whole read
        // (the app asks for that size), and an output frame stays within ADTS's 8184-byte payload.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8184, 8184) { input, output -> output.put(input) })
        // The audio decoder plays the files the app opens: a segment holds 16 kHz 16-bit mono PCM
        // (see PacedMicrophone), 32 bytes a millisecond.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val file = File(ReflectionHelpers.getField<String>(source, "dataSource"))
            ShadowMediaPlayer.MediaInfo((file.length() / 32).toInt(), 0)
        }
        ShadowWatchGattServer.opened = null
        // The watch is on Wi-Fi with internet (Robolectric's default network has no internet).
        radio(NetworkCapabilities.TRANSPORT_WIFI)
        // Work starts when it falls due; its coroutine workers then run on Dispatchers.Default, as
        // on the device, and not inline in the thread that resumes them.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).setWorkerCoroutineContext(Dispatchers.Default).build(),
        )
    }

    /**
     * Robolectric keeps one class loader for all the tests of a run, so the app's process-wide
     * singletons are cleared here as a new process would start without them.
     */
    private fun newProcess() {
        // The coroutines of the old process's recording layer stop with it.
        (ReflectionHelpers.getStaticField<Any?>(WearRecordingService::class.java, "delegate") as? WearRecordingServiceDelegate)
            ?.let { ReflectionHelpers.getField<CoroutineScope>(it, "scope").cancel() }
        // So do its recorder's, and the work they have begun ends before the new process starts
        // (a recovery loop would otherwise queue its segments in the new process).
        ReflectionHelpers.getField<Any?>(WearRecordingLayer, "orchestratorRef")
            ?.let { ReflectionHelpers.getField<CoroutineScope>(it, "scope").coroutineContext.job }
            ?.let { runBlocking { withTimeoutOrNull(5_000) { it.cancelAndJoin() } } }
        // The old process's activities and services go with it.
        activities.forEach { runCatching { if (it !in stopped) it.pause().stop(); it.destroy() } }
        activities.clear()
        stopped.clear()
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
        WearRecordingLayer.resetForTest()
        WearRecordingLayer.rolloverSoftMsOverride = null
        WearRecordingLayer.rolloverHardMsOverride = null
        UploadWorkerDependencies.baseUrl = null
        for (name in listOf("instance", "authManagerInstance")) {
            WatchSessionMachineHolder::class.java.getDeclaredField(name).apply { isAccessible = true }.set(WatchSessionMachineHolder, null)
        }
        (WearLogging::class.java.getDeclaredField("installed").apply { isAccessible = true }.get(WearLogging) as AtomicBoolean).set(false)
        // Its network callbacks die with it.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).networkCallbacks.forEach(connectivity::unregisterNetworkCallback)
    }

    /**
     * The radio: the watch's network becomes [transport] (a NetworkCapabilities.TRANSPORT_*) with
     * internet, unmetered unless cellular, or goes down when null; the app's network callbacks hear
     * of it as Android tells them.
     */
    fun network(transport: Int?) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        radio(transport)
        // Robolectric tells the callbacks of the new capabilities but keeps the network available
        // to them; its loss, or its return, is told after that.
        settle()
        for (callback in shadowOf(connectivity).networkCallbacks) {
            if (transport == null) callback.onLost(network) else callback.onAvailable(network)
        }
        settle()
    }

    private fun radio(transport: Int?): NetworkCapabilities {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (transport != null) {
            shadowOf(capabilities).addTransportType(transport)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            if (transport != NetworkCapabilities.TRANSPORT_CELLULAR) {
                shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            }
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        return capabilities
    }

    /** The storage holds 8 GB, [bytes] of it free. */
    fun freeStorage(bytes: Long) {
        val free = (bytes / ShadowStatFs.BLOCK_SIZE).toInt()
        ShadowStatFs.registerStats(app.filesDir, 2_000_000, free, free)
    }

    /** A phone call starts (or ends): it takes the microphone, and the system silences the app's capture. */
    fun call(active: Boolean) {
        audio.mode = if (active) AudioManager.MODE_IN_CALL else AudioManager.MODE_NORMAL
        val silenced = if (!active) emptyList() else owners.filterValues { it === process }.keys.map { record ->
            AudioRecordingConfiguration(
                android.os.Process.myUid(), record.audioSessionId, MediaRecorder.AudioSource.VOICE_RECOGNITION,
                record.format, record.format, 0, app.packageName, 0, true, 0, arrayOf(), arrayOf(),
            )
        }
        shadowOf(audio).setActiveRecordingConfigurations(silenced, true)
        settle()
    }

    /** A Bluetooth headset connects, and the system routes the microphone to it. */
    fun connectHeadset() {
        // Android lists the headset's SCO output as the communication device, its microphone as an input.
        val output = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()
        shadowOf(audio).addAvailableCommunicationDevice(output, false)
        audio.setCommunicationDevice(output)
        shadowOf(audio).addInputDevice(inputDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, DEVICE_IN_BLUETOOTH_SCO_HEADSET), true)
        settle()
    }

    /** A microphone device (Robolectric's builder makes output ports only): [internalType] is AudioSystem's. */
    private fun inputDevice(type: Int, internalType: Int): AudioDeviceInfo {
        val device = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
        val port = ReflectionHelpers.getField<Any>(device, "mPort")
        ReflectionHelpers.setField(port, "mType", internalType)
        ReflectionHelpers.setField(port, "mRole", 1) // AudioPort.ROLE_SOURCE
        return device
    }

    /** Taps the app's launcher icon. */
    fun launch() {
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle()
    }

    /** Powers off, keeping the app data for the next boot. */
    fun powerOff() {
        saved.deleteRecursively()
        app.dataDir.copyRecursively(saved, overwrite = true)
    }

    fun perform(step: String) {
        println("watch> $step")
        val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "tap" -> node(arg).performClick()
            "hold" -> {
                val target = node(arg.substringBeforeLast(':'))
                target.performTouchInput { down(center) }
                var window = target.fetchSemanticsNode()
                while (window.parent != null) window = window.parent!!
                pass(arg.substringAfterLast(':').toLong())
                // The finger lifts from the window it pressed; the node pressed may have changed meanwhile.
                root(window).performTouchInput { up() }
            }
            "swipe" -> (if (':' in arg) node(arg.substringAfter(':')) else root(inputWindow())).performTouchInput {
                when (arg.substringBefore(':')) { "left" -> swipeLeft(); "right" -> swipeRight(); "up" -> swipeUp(); else -> swipeDown() }
            }
            "crown" -> root(inputWindow()).performRotaryScrollInput { rotateToScrollVertically(arg.toFloat()) }
            "back" -> top().onBackPressedDispatcher.onBackPressed()
            "allow", "deny" -> answerPermissions(verb == "allow")
            "notification" -> tapNotification(arg)
            "wait" -> pass(arg.toLong())
            else -> error("unknown step: $step")
        }
        settle()
    }

    /**
     * The window a crown turn or a screen swipe goes to: the topmost one whose content scrolls (the
     * page, or a dialog's list). A toast's window holds nothing that does, and the page below takes them.
     */
    private fun inputWindow(): SemanticsNode {
        val windows = android.view.WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }.reversed()
            .mapNotNull { composeRoot(it)?.semanticsOwner?.rootSemanticsNode }
        fun scrolls(node: SemanticsNode): Boolean = SemanticsActions.ScrollBy in node.config || node.children.any(::scrolls)
        return windows.firstOrNull(::scrolls) ?: windows.first()
    }

    private fun composeRoot(view: View): RootForTest? =
        view as? RootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::composeRoot)

    private fun root(window: SemanticsNode) = compose.onNode(SemanticsMatcher("the root of window ${window.id}") { it.id == window.id })

    /** Whether the screen shows [label] (as in [node]). */
    fun shows(label: String): Boolean =
        compose.onAllNodes(hasText(label, substring = true) or hasContentDescription(label)).fetchSemanticsNodes().isNotEmpty()

    /** The first node showing [label] as its whole text or description, else as part of its text. */
    fun node(label: String): SemanticsNodeInteraction {
        val exact = compose.onAllNodes(hasText(label) or hasContentDescription(label))
        return if (exact.fetchSemanticsNodes().isNotEmpty()) exact.onFirst()
        else compose.onAllNodes(hasText(label, substring = true)).onFirst()
    }

    /**
     * Lets [ms] pass on the device's clocks, real and Robolectric's (the main looper's and
     * Compose's frame clock), keeping the device duties going.
     */
    fun pass(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // The device clocks and the real one each cover [ms], however slowly the machine runs.
        var passed = 0L
        while (System.currentTimeMillis() < end || passed < ms) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            // Compose draws its frames on the test's clock, which must move with the others.
            compose.mainClock.advanceTimeBy(50)
            passed += 50
            Thread.sleep(50)
            deviceDuties()
        }
    }

    /** Lets time pass until [done] holds, for at most [maxMs]. */
    fun passUntil(maxMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + maxMs
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("still not done after $maxMs ms")
            pass(100)
        }
    }

    /** The watch lies idle for [ms]: its clock jumps on, and the work and alarms that fall due run. */
    fun later(ms: Long) {
        ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(ms))
        settle()
    }

    /** Runs until the app is idle: pending looper work, started components, due work. */
    fun settle() {
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idle()
            deviceDuties()
            Thread.sleep(30)
        }
        compose.waitForIdle()
    }

    private fun deviceDuties() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            start(intent)
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val component = intent.component ?: continue
            services.getOrPut(component) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(component.className) as Class<Service>, intent).create()
            }.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(intent.component)?.destroy()
        }
        phone?.nearby()
        activities.filter { it.get().isFinishing }.forEach {
            if (it !in stopped) it.pause().stop()
            it.destroy()
            activities.remove(it)
            stopped.remove(it)
        }
        // The activity below a finished one comes back to the front.
        activities.lastOrNull()?.takeIf { it in stopped }?.let { stopped.remove(it); it.restart().resume() }
        runWork()
    }

    private fun start(intent: Intent) {
        val name = intent.component?.className
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.takeIf { it.packageName == app.packageName }?.name
        if (name == null) {
            // The permission dialog (answered by allow / deny) or another app's screen.
            println("watch> opens ${intent.action} ${intent.data ?: ""}")
            return
        }
        val cls = Class.forName(name)
        val existing = activities.indexOfFirst { it.get().javaClass == cls }
        // As Android treats a standard launch mode activity: CLEAR_TOP closes what is above it, and
        // without SINGLE_TOP the activity itself is recreated too; SINGLE_TOP hands it the intent.
        val clearTop = existing >= 0 && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0
        if (clearTop) activities.drop(existing + 1).forEach { it.get().finish() }
        val singleTop = intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0
        if (singleTop && (clearTop || existing == activities.lastIndex && existing >= 0)) {
            activities[existing].newIntent(intent)
            return
        }
        if (clearTop) activities[existing].get().finish()
        activities.lastOrNull()?.takeIf { it !in stopped }?.let { it.pause().stop(); stopped += it }
        @Suppress("UNCHECKED_CAST")
        activities += Robolectric.buildActivity(cls as Class<Activity>, intent).setup()
    }

    fun top(): androidx.activity.ComponentActivity = activities.last().get() as androidx.activity.ComponentActivity

    /** The system permission dialog: grants (or denies) what the top activity asked for last. */
    private fun answerPermissions(allow: Boolean) {
        val activity = top()
        val request = shadowOf(activity).lastRequestedPermission ?: return
        for (permission in request.requestedPermissions) {
            // As Android does: after a first denial the app may explain and ask again; a second one is for good.
            val answer = if (allow) "granted" else if (permissions[permission] == null) "denied" else "denied_forever"
            permissions[permission] = answer
        }
        applyPermissions()
        File(home, "permissions").writeText(permissions.entries.joinToString("\n") { "${it.key} ${it.value}" })
        // The dialog's answer comes back the way Android delivers it, which also ends the pending request.
        val results = request.requestedPermissions.map { permissions[it] == "granted" }
            .map { if (it) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray()
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, request.requestCode, answer)
    }

    /** Taps the posted notification whose title or text holds [text], as the system's shade would. */
    private fun tapNotification(text: String) {
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val posted = manager.activeNotifications.first { sbn ->
            listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).any { sbn.notification.extras.getCharSequence(it)?.contains(text) == true }
        }
        posted.notification.contentIntent.send()
        if (posted.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) manager.cancel(posted.id)
    }

    /** The runtime permissions the wearer answered, kept by the device across runs. */
    private val permissions = mutableMapOf<String, String>()

    private fun applyPermissions() {
        for ((permission, answer) in permissions) {
            if (answer == "granted") shadowOf(app).grantPermissions(permission) else shadowOf(app).denyPermissions(permission)
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, answer == "denied")
        }
    }

    /**
     * WorkManager's scheduler: enqueued one-time work runs once its delay (initial, or the backoff
     * after a retry) has passed on the clock and the network it requires is up; periodic work once
     * per period of the clock.
     */
    private fun runWork() {
        val driver = WorkManagerTestInitHelper.getTestDriver(app) ?: return
        val enqueued = WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
        for (info in enqueued) {
            val period = info.periodicityInfo
            if (period == null) {
                // WorkManager dates the next run by the wall clock, which stays still in later().
                val dueAt = oneTimeDueAt.getOrPut(info.id to info.runAttemptCount) {
                    SystemClock.elapsedRealtime() + (info.nextScheduleTimeMillis - System.currentTimeMillis()).coerceAtLeast(0)
                }
                if (SystemClock.elapsedRealtime() >= dueAt && networkMeets(info.constraints.requiredNetworkType)) {
                    driver.setAllConstraintsMet(info.id)
                    driver.setInitialDelayMet(info.id)
                }
            } else {
                val now = SystemClock.elapsedRealtime()
                val last = periodicRunAt.getOrPut(info.id) { now }
                if (now - last >= period.repeatIntervalMillis) {
                    periodicRunAt[info.id] = now
                    driver.setAllConstraintsMet(info.id)
                    driver.setPeriodDelayMet(info.id)
                }
            }
        }
    }

    private val oneTimeDueAt = mutableMapOf<Pair<java.util.UUID, Int>, Long>()

    private fun networkMeets(type: NetworkType): Boolean {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        val connected = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        return when (type) {
            NetworkType.NOT_REQUIRED -> true
            NetworkType.UNMETERED -> connected && capabilities!!.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            else -> connected
        }
    }

    fun shot(step: String) {
        val view = activities.lastOrNull()?.get()?.window?.decorView ?: return
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // The screen shows the activity's window and the dialog windows opened over it.
        val windows = android.view.WindowManagerGlobal.getInstance().windowViews
        windows.drop(windows.indexOf(view).coerceAtLeast(0)).filter { it.isShown }.forEach { it.draw(Canvas(bitmap)) }
        val file = File(home, "shots/%02d-%s.png".format(shots++, step.replace(Regex("[^A-Za-z0-9]+"), "_")))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("watch> screen: $file")
    }
}
