// Stands in for the watch itself: starts the app the way Android would (WearApplication, then the
// manifest's launcher activity) under Robolectric, on a round watch screen with native graphics, and
// plays only the device's part that Robolectric leaves out: it launches the activities and builds
// the services the app starts, runs the WorkManager work it enqueues, delivers alarms as the clock
// moves, answers permission dialogs, brings a phone (Phone) in reach when the watch advertises and
// installs the stand-ins of stubs/. The app data dir (and the
// keystore) are kept in target/watch/ between runs unless -Dfresh=true.
//
// Steps: tap:<text or content description>, hold:<text or description>:<ms>, swipe:left|right|up|down,
// crown:<pixels, negative turns back>, back, allow, deny (the permission dialog), wait:<ms>.
// WatchDevice (the start) runs them; tests drive a Watch the same way.
package net.allavan.stubs

import android.app.Activity
import android.app.Application
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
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
import net.allavan.app.wear.session.WatchSessionMachineHolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class Watch(
    private val compose: ComposeTestRule,
    private val home: File = File("target/watch"),
    /** The paired phone, in reach of the watch; null when no phone is near. */
    private val phone: Phone? = null,
) {
    companion object {
        /** A round watch screen, 454 px across. */
        const val SCREEN = "w227dp-h227dp-small-notlong-round-watch-xhdpi-keyshidden-nonav"
    }

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val saved = File(home, "data")
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val stopped = mutableSetOf<ActivityController<out Activity>>()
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
        ShadowAudioRecord.setSource(PacedMicrophone())
        ShadowAlarmManager.setAutoSchedule(true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // 8 GB of storage, 6 GB of it free.
        ShadowStatFs.registerStats(app.filesDir, 2_000_000, 1_500_000, 1_500_000)
        ShadowWatchGattServer.opened = null
        // The watch is on Wi-Fi with internet (Robolectric's default network has no internet).
        radio(NetworkCapabilities.TRANSPORT_WIFI)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    /**
     * Robolectric keeps one class loader for all the tests of a run, so the app's process-wide
     * singletons are cleared here as a new process would start without them.
     */
    private fun newProcess() {
        WearRecordingLayer.resetForTest()
        UploadWorkerDependencies.baseUrl = null
        for (name in listOf("instance", "authManagerInstance")) {
            WatchSessionMachineHolder::class.java.getDeclaredField(name).apply { isAccessible = true }.set(WatchSessionMachineHolder, null)
        }
        (WearLogging::class.java.getDeclaredField("installed").apply { isAccessible = true }.get(WearLogging) as AtomicBoolean).set(false)
        // The old process's background work and network callbacks die with it.
        WearRecordingService::class.java.getDeclaredField("delegate").apply { isAccessible = true }.get(null)?.let {
            (it.javaClass.getDeclaredField("scope").apply { isAccessible = true }.get(it) as kotlinx.coroutines.CoroutineScope).cancel()
        }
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
                pass(arg.substringAfterLast(':').toLong())
                // The finger lifts from the screen; the node pressed may have changed meanwhile.
                compose.onRoot().performTouchInput { up() }
            }
            "swipe" -> compose.onRoot().performTouchInput {
                when (arg) { "left" -> swipeLeft(); "right" -> swipeRight(); "up" -> swipeUp(); else -> swipeDown() }
            }
            "crown" -> compose.onRoot().performRotaryScrollInput { rotateToScrollVertically(arg.toFloat()) }
            "back" -> top().onBackPressedDispatcher.onBackPressed()
            "allow", "deny" -> answerPermissions(verb == "allow")
            "wait" -> pass(arg.toLong())
            else -> error("unknown step: $step")
        }
        settle()
    }

    /** The first node showing [label] as its whole text or description, else as part of its text. */
    fun node(label: String): SemanticsNodeInteraction {
        val exact = compose.onAllNodes(hasText(label) or hasContentDescription(label))
        return if (exact.fetchSemanticsNodes().isNotEmpty()) exact.onFirst()
        else compose.onAllNodes(hasText(label, substring = true)).onFirst()
    }

    /** Lets [ms] pass on the device's clocks, real and Robolectric's, keeping the device duties going. */
    fun pass(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            // Compose draws its frames on the test's clock, which must move with the others.
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(50)
            deviceDuties()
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
        val canvas = Canvas(bitmap)
        // The top activity's window and any dialog window above it, bottom to top.
        val global = Class.forName("android.view.WindowManagerGlobal").let { it.getMethod("getInstance").invoke(null) }
        @Suppress("UNCHECKED_CAST")
        val roots = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<android.view.View>
        for (root in roots.drop(roots.indexOf(view).coerceAtLeast(0)).filter { it.isShown }) root.draw(canvas)
        val file = File(home, "shots/%02d-%s.png".format(shots++, step.replace(Regex("[^A-Za-z0-9]+"), "_")))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("watch> screen: $file")
    }
}
