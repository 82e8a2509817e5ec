package net.allavan.app.native_.recording.model

/**
 * Reasons a segment is closed, with their wire values.
 */
enum class SplitReason(val wire: String) {
    SilenceWindow("silence_window"),
    Interruption("interruption"),
    ManualStop("manual_stop"),
    HardLimit("hard_limit"),
    MediaServicesReset("media_services_reset");

    companion object {
        /**
         * An unknown wire value throws NoSuchElementException. These wire values are snake_case.
         */
        fun fromWire(wire: String): SplitReason = entries.first { it.wire == wire }
    }
}
