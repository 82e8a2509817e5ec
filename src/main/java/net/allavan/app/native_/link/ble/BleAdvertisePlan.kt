package net.allavan.app.native_.link.ble

/**
 * Advertise payload policy: the service UUID goes in the main advertisement,
 * the device name in the scan response.
 */
object BleAdvertisePlan {
    /**
     * Each field goes in exactly one of the two packets, never both and never neither.
     */
    val MAIN =
        BleAdvertisePayloadSpec(
            includesDeviceName = false,
            includesServiceUuid = true,
        )

    val SCAN_RESPONSE =
        BleAdvertisePayloadSpec(
            includesDeviceName = true,
            includesServiceUuid = false,
        )
}
