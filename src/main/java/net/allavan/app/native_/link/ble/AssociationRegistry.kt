package net.allavan.app.native_.link.ble

/**
 * Source of the addresses that are already associated.
 */
interface AssociationRegistry {
    /**
     * Returns the addresses already associated; an empty list means there are none.
     */
    fun existingAddresses(): List<String>
}
