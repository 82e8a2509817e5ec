// Robolectric's GATT server shadow does not carry notifications from the watch to a central. This one
// hands each notification to the connected phone stand-in (Phone) and reports it sent, as the radio
// would, and keeps the server the watch opened so the phone can find it. Registered in
// robolectric.properties.
package net.allavan.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGattServer

@Implements(BluetoothGattServer::class)
class ShadowWatchGattServer : ShadowBluetoothGattServer() {
    @RealObject lateinit var real: BluetoothGattServer

    @Implementation
    override fun addService(service: BluetoothGattService): Boolean {
        opened = real
        return super.addService(service)
    }

    @Implementation(minSdk = 33)
    fun notifyCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean, value: ByteArray): Int {
        onNotification?.invoke(value)
        gattServerCallback.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS)
        return BluetoothGatt.GATT_SUCCESS
    }

    companion object {
        /** The server the watch opened last. */
        @Volatile var opened: BluetoothGattServer? = null

        /** Where notifications go: the connected phone. */
        @Volatile var onNotification: ((ByteArray) -> Unit)? = null
    }
}
