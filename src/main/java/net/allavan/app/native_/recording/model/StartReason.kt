/*
 * Lists the reasons a segment can begin, each mapped to a camelCase wire string, and fromWire
 * turns such a string back into its entry.
 */
package net.allavan.app.native_.recording.model

/**
 * Reasons a new segment is started, with their wire values.
 */
enum class StartReason(val wire: String) {
    /** Initial start. */
    Initial("initial"),
    UserResumeAfterPause("userResumeAfterPause"),
    ResumeAfterInterruption("resumeAfterInterruption"),
    MediaServicesReset("mediaServicesReset"),
    RolloverElastic("rolloverElastic"),
    RolloverDiskPressure("rolloverDiskPressure"),
    RolloverThermalPressure("rolloverThermalPressure"),
    RolloverMemoryWarning("rolloverMemoryWarning"),
    RouteChanged("routeChanged");

    companion object {
        /**
         * Scans every entry in order; an unknown string makes first throw NoSuchElementException
         * instead of returning null.
         */
        fun fromWire(wire: String): StartReason = entries.first { it.wire == wire }
    }
}
