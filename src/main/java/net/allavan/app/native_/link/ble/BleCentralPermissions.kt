package net.allavan.app.native_.link.ble

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Runtime permissions required for BLE scanning / connecting. On API 31+ →
 * BLUETOOTH_SCAN + BLUETOOTH_CONNECT; below → ACCESS_FINE_LOCATION.
 */
object BleCentralPermissions {

    /** @return list of permissions needed for the given SDK level. */
    @JvmOverloads
    fun required(sdkInt: Int = Build.VERSION.SDK_INT): List<String> =
        if (sdkInt >= Build.VERSION_CODES.S) {
            // From API 31 (S) on, location is not requested, only these two Bluetooth permissions.
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /** The subset currently missing. */
    @JvmOverloads
    fun missing(context: Context, sdkInt: Int = Build.VERSION.SDK_INT): List<String> =
        required(sdkInt).filter {
            // Keeps the order of required(); an empty list means everything needed is already
            // granted.
            context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
}
