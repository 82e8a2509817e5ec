/*
 * Names the pairing stages that every BrokerDiagnostic event is tagged with.
 */
package net.allavan.app.native_.link.diagnostic

enum class PairingPhase {
    SCANNING,
    FOUND,
    CDM_ASSOCIATING,
    CONNECTING,
    KEY_EXCHANGING,
    AWAITING_SAS_CONFIRM,
    SEALED,

    CODE_SENT,
    ADVERTISING,

    LINKED,

    CODE_RECEIVED,

    RECONNECTING,
}
