package net.allavan.app.native_.logging

import java.io.File
import java.io.IOException

class FileSink(
    private val dir: File,
    private val maxBytes: Long = 1_000_000,
    private val maxFiles: Int = 5,
) : LogSink {
    init { dir.mkdirs() }
    private val current get() = dir.resolve("allavan.log")

    @Throws(IOException::class)
    override fun write(event: LogEvent) {
        val bytes = event.toJsonl().toByteArray(Charsets.UTF_8)
        // Rotates only when this append would pass maxBytes. An event larger than maxBytes still
        // lands whole in a fresh file.
        if (current.exists() && current.length() + bytes.size > maxBytes) {
            rotate()
        }
        current.appendBytes(bytes)
    }

    private fun rotate() {
        val ts = current.lastModified()
        var archive = dir.resolve("allavan-$ts.log")
        var n = 1
        // A counter suffix keeps a same-timestamp archive from being overwritten, e.g.
        // allavan-<ts>-1.log.
        while (archive.exists()) { archive = dir.resolve("allavan-$ts-$n.log"); n++ }
        current.renameTo(archive)
        prune()
    }

    private fun prune() {
        val archives = dir.listFiles { f -> f.name.startsWith("allavan-") && f.name.endsWith(".log") }
            ?.sortedByDescending { it.lastModified() }
            ?: return
        // Keeps the newest maxFiles-1 archives, so with allavan.log at most maxFiles files remain;
        // 5 keeps 4.
        archives.drop((maxFiles - 1).coerceAtLeast(0)).forEach { it.delete() }
    }

    fun flushForTest() {}
}
