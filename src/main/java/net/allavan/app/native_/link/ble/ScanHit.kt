package net.allavan.app.native_.link.ble

/** A watch seen during the pairing scan. */
data class ScanHit(
    val address: String,
    val rssi: Int,
) {
    /** Redacted so a log never shows the BLE address. */
    override fun toString(): String = "ScanHit(address=<redacted>, rssi=$rssi)"
}
