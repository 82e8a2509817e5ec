package net.allavan.app.native_.recording.model

/**
 * Why a segment was closed. Kotlin enum names must be unique; the [wire] string is the stable
 * form used outside Kotlin.
 */
enum class CloseReason(val wire: String) {
    /**
     * Wire strings must stay unique and unchanged. fromWire takes the first match, so a duplicate
     * would make the later constant undecodable.
     */
    Interruption("interruption"),
    MediaServicesReset("mediaServicesReset"),
    AbandonedDueToReset("abandonedDueToReset"),
    UserPause("userPause"),
    UserStop("userStop"),
    RolloverElastic("rolloverElastic"),
    RolloverDiskPressure("rolloverDiskPressure"),
    RolloverThermalPressure("rolloverThermalPressure"),
    RolloverMemoryWarning("rolloverMemoryWarning"),
    RouteChanged("routeChanged"),
    LowStorage("lowStorage"),
    PermissionRevoked("permissionRevoked");

    /** [fromWire] returns the [CloseReason] named by its wire string; throws NoSuchElementException on an unknown reason. */
    companion object {
        fun fromWire(s: String): CloseReason = entries.first { it.wire == s }
    }
}
