/*
 * Lists segment lifecycle states, each paired with the lowercase string used for it in stored or
 * exchanged data.
 */
package net.allavan.app.native_.recording.persistence

enum class RecordingSegmentState(val wire: String) {
    Recording("recording"),
    Finalizing("finalizing"),
    UploadReady("upload_ready"),
    Retained("retained"),
    Deleted("deleted"),
    Abandoned("abandoned"),
    Uploaded("uploaded");

    companion object {
        /**
         * Matches the wire string exactly; null or an unknown value yields null rather than an
         * exception.
         */
        fun fromWire(value: String?): RecordingSegmentState? {
            return entries.firstOrNull { it.wire == value }
        }
    }
}
