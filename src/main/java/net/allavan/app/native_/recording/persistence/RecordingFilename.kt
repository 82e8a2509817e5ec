/*
 * Names segment files after their start time in epoch milliseconds and recovers that time from a
 * name.
 */
package net.allavan.app.native_.recording.persistence

import java.time.Instant

object RecordingFilename {

    private val SEGMENT_REGEX = Regex("""^(\d+)\.aac$""")

    /**
     * For example, a start of 1700000000000 ms gives "1700000000000.aac"; sub-millisecond
     * precision is dropped.
     */
    fun forStart(startedAt: Instant): String {
        return "${startedAt.toEpochMilli()}.aac"
    }

    fun epochMillisOf(filename: String): Long? {
        val m = SEGMENT_REGEX.matchEntire(filename) ?: return null
        // toLongOrNull returns null when the digits overflow a Long, so such a name does not count
        // as a segment.
        return m.groupValues[1].toLongOrNull()
    }

    fun isSegment(filename: String): Boolean {
        return epochMillisOf(filename) != null
    }

    /**
     * "123.aac" becomes "123.meta"; a name without the suffix simply gets ".meta" appended.
     */
    fun sidecarFor(aacFilename: String): String {
        return aacFilename.removeSuffix(".aac") + ".meta"
    }

    const val FILE_EXTENSION = "aac"
    const val SIDECAR_EXTENSION = "meta"
}
