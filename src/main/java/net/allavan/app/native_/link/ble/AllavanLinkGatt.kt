package net.allavan.app.native_.link.ble

import java.util.UUID

/**
 * GATT layout + wire constants for `allavan-link`.
 */
object AllavanLinkGatt {
    /** Allavan link GATT service. */
    val SERVICE_UUID: UUID = UUID.fromString("5ca63286-c697-46be-827b-3060f1503f2e")

    /** Pairing control characteristic. */
    val PAIR_CTRL_UUID: UUID = UUID.fromString("6711d125-d6db-4925-9534-6c790a7798fe")

    /** Encrypted link data characteristic. */
    val LINK_DATA_UUID: UUID = UUID.fromString("3eedc160-8fd0-4637-962f-404eaf10ebe8")

    /** Standard Client Characteristic Configuration descriptor. */
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** MTU requested after connecting. */
    const val DESIRED_MTU: Int = 517

    /** Bytes of the ATT MTU available for payload (`MTU - 3 ATT header`), never below 20. */
    fun usablePayload(mtu: Int): Int = (mtu - ATT_HEADER_OVERHEAD).coerceAtLeast(20)

    /** ATT header is 3 bytes (opcode + handle), so the usable payload is `MTU - 3`. */
    const val ATT_HEADER_OVERHEAD: Int = 3

    /** Default ATT MTU before negotiation. */
    const val DEFAULT_ATT_MTU: Int = 23
}
