/*
 * Flags saying which fields one BLE advertising payload carries.
 */
package net.allavan.app.native_.link.ble

data class BleAdvertisePayloadSpec(
    val includesDeviceName: Boolean,
    val includesServiceUuid: Boolean,
)
