package net.allavan.app.wear.upload

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import net.allavan.app.native_.upload.UploadQueue
import net.allavan.app.native_.upload.UploadQueueEntry
import net.allavan.stubs.Backend
import net.allavan.stubs.Watch

/** Pairs the watch with the phone from the start screen; the face shows afterwards. */
internal fun Watch.pair() {
    perform("tap:Start")
    perform("allow")
    pass(6_000)
}

/** Records a segment from the face and stops it by holding; the microphone is asked for the [first] time only. */
internal fun Watch.recordSegment(first: Boolean = false) {
    perform("tap:Tap to record")
    if (first) perform("allow")
    pass(2_000)
    perform("hold:LIVE:2600")
    pass(1_000)
}

/**
 * Lets time pass until [done] holds, for at most [ms]; [blocking] waits on the calling thread
 * without running the watch, for a thread other than its main one.
 */
internal fun Watch.until(ms: Long = 10_000, blocking: Boolean = false, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < end) if (blocking) Thread.sleep(20) else pass(100)
}

/** The upload queue as the app keeps it in filesDir/upload/upload_queue.json. */
internal fun queueEntries(context: Context): List<UploadQueueEntry> =
    UploadQueue(File(context.filesDir, "upload/upload_queue.json")).load()

/** The upload work LiveWorkScheduler enqueued for [uploadId]. */
internal fun uploadWork(context: Context, uploadId: String): List<WorkInfo> =
    WorkManager.getInstance(context).getWorkInfosForUniqueWork("upload.$uploadId").get()

/** The upload requests the server answered, as "METHOD path status". */
internal fun Backend.uploadCalls(): List<String> = calls.filter { it.contains("/recordings/upload") }
