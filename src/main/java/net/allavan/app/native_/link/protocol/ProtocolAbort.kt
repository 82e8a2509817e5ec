package net.allavan.app.native_.link.protocol

/**
 * Abort signal raised by a handshake step, carrying the [PairingError] that
 * ended it. The message is the error's bridge code.
 */
internal class ProtocolAbort(val error: PairingError) : Exception(error.bridgeCode)
