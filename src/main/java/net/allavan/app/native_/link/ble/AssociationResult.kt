/*
 * Closed set of four association outcomes, each a singleton object, and every one of them sets
 * isRecoverable to true.
 */
package net.allavan.app.native_.link.ble

sealed interface AssociationResult {
    data object Associated : AssociationResult {
        override val isRecoverable: Boolean = true
    }

    data object AlreadyAssociated : AssociationResult {
        override val isRecoverable: Boolean = true
    }

    data object Rejected : AssociationResult {
        override val isRecoverable: Boolean = true
    }

    data object Unsupported : AssociationResult {
        override val isRecoverable: Boolean = true
    }

    /**
     * Abstract property that each variant overrides with a fixed constant.
     */
    val isRecoverable: Boolean
}
