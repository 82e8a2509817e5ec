package net.allavan.app.native_.recording.model

/**
 * User-selectable recording knobs, set when starting a recording.
 *
 * @property title optional caller-supplied session title; may be `null`.
 */
data class RecordingOptions(
    val title: String?,
    val sampleRate: Int = 16_000,
    val channels: Int = 1,
    val bitrateKbps: Int = 48,
) {
    /** Encodes the title and the three recording-parameter fields into a map. */
    fun toMap(): Map<String, Any?> = mapOf(
        "title" to title,
        "sampleRate" to sampleRate,
        "channels" to channels,
        "bitrateKbps" to bitrateKbps,
    )

    companion object {
        /**
         * Decodes from a map. Missing keys or values of the wrong type fall back to the defaults;
         * a missing [title] stays `null`.
         */
        fun fromMap(m: Map<String, Any?>): RecordingOptions = RecordingOptions(
            title = m["title"] as? String,
            sampleRate = (m["sampleRate"] as? Number)?.toInt() ?: 16_000,
            channels = (m["channels"] as? Number)?.toInt() ?: 1,
            bitrateKbps = (m["bitrateKbps"] as? Number)?.toInt() ?: 48,
        )
    }
}
