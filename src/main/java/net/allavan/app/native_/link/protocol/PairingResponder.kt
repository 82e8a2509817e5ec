package net.allavan.app.native_.link.protocol

import java.security.SecureRandom

import net.allavan.app.native_.link.crypto.LinkCipher
import net.allavan.app.native_.link.crypto.SasCode
import net.allavan.app.native_.link.crypto.X25519KeyExchange
import net.allavan.app.native_.link.diagnostic.BrokerDiagnostic
import net.allavan.app.native_.link.diagnostic.PairingPhase
import net.allavan.app.native_.link.transport.LinkTransport

/**
 * Devices side — the broker on the receiving device. Everything here is connection and protocol
 * plumbing, and the pairing code it hands over is opaque bytes.
 *
 * It runs strict-sequential over the one connection it accepted: `HELLO` -> `REVEAL` -> SAS ->
 * `SEALED_CODE` -> `CODE_ACK`. A malformed frame, a rejected peer key, a SAS mismatch or a frame
 * that fails to open aborts the run.
 */
class PairingResponder(
    private val transport: LinkTransport,
    private val diagnostics: (BrokerDiagnostic) -> Unit = {},
    private val random: SecureRandom = SecureRandom(),
    private val timeoutMillis: Long = ProtocolConstants.DEFAULT_STEP_TIMEOUT_MILLIS,
    private val clock: () -> Long = System::currentTimeMillis,
    /** The SAS width — six digits by default. */
    private val sasModulus: Long = SasCode.SAS_MODULUS,
) {
    /**
     * Runs the device-side broker over the connection it accepted. [showSas] presents the SAS;
     * [redeem] is the whole device-side surface of the pairing code — the broker hands it the
     * opaque [SealedCodePayload] and the application returns whether the device accepted it. The
     * answer goes back to the initiator as a `CODE_ACK`. On an abort the error is reported and
     * sent to the peer.
     */
    suspend fun run(
        showSas: suspend (sas: String) -> Unit,
        redeem: suspend (SealedCodePayload) -> Boolean,
    ): PairingOutcome {
        val startedAt = clock()
        return try {
            runInner(showSas = showSas, redeem = redeem, startedAt = startedAt)
        } catch (aborted: ProtocolAbort) {
            // Only ProtocolAbort is caught here; any other exception propagates without an error
            // frame being sent.
            diagnostics(BrokerDiagnostic.PhaseFailed(PairingPhase.LINKED, aborted.error, 1))
            transport.sendError(aborted.error)
            PairingOutcome.Failure(aborted.error)
        }
    }

    private suspend fun runInner(
        showSas: suspend (String) -> Unit,
        redeem: suspend (SealedCodePayload) -> Boolean,
        startedAt: Long,
    ): PairingOutcome {
        // Diagnostic timestamps are milliseconds elapsed since `startedAt`.
        diagnostics(BrokerDiagnostic.PhaseEntered(PairingPhase.ADVERTISING, clock() - startedAt))

        // HELLO — record P_A.
        val hello = transport.expect(LinkFrameType.HELLO_INITIATOR, timeoutMillis)
        // An X25519 public key is exactly 32 bytes.
        if (hello.payload.size != ProtocolConstants.HELLO_INITIATOR_PAYLOAD_LEN) {
            throw ProtocolAbort(PairingError.PROTOCOL_VIOLATION)
        }
        val peerPublicKey = hello.payload

        // Our ephemeral key pair; HELLO(B) = P_B || commitment(P_B, N_B).
        val keyPair = X25519KeyExchange.generate(random)
        val nonce = ByteArray(ProtocolConstants.NONCE_LEN).also(random::nextBytes)
        // Derived before our HELLO goes out, so a rejected peer key aborts without ever sending
        // our public key or commitment.
        val sharedSecret = X25519KeyExchange.sharedSecret(keyPair.privateKey, peerPublicKey)
            ?: throw ProtocolAbort(PairingError.PEER_KEY_REJECTED)
        transport.sendOrAbort(
            LinkFrame(
                LinkFrameType.HELLO_RESPONDER,
                keyPair.publicKey + SasCode.commitment(keyPair.publicKey, nonce),
            ),
        )
        diagnostics(BrokerDiagnostic.PhaseEntered(PairingPhase.LINKED, clock() - startedAt))

        // REVEAL — N_A.
        val reveal = transport.expect(LinkFrameType.REVEAL_INITIATOR, timeoutMillis)
        // The initiator's nonce must match the 16-byte length of our own.
        if (reveal.payload.size != ProtocolConstants.NONCE_LEN) {
            throw ProtocolAbort(PairingError.PROTOCOL_VIOLATION)
        }
        val peerNonce = reveal.payload
        // Our nonce is sent only after the initiator's nonce has arrived, because the commitment
        // in HELLO fixed it beforehand.
        transport.sendOrAbort(LinkFrame(LinkFrameType.REVEAL_RESPONDER, nonce))

        val transcript = SasCode.transcript(
            initiatorPublicKey = peerPublicKey,
            responderPublicKey = keyPair.publicKey,
            initiatorNonce = peerNonce,
            responderNonce = nonce,
        )
        val linkKey = SasCode.kLink(sharedSecret, transcript)
        // With the default modulus of 1_000_000 the SAS has six digits.
        val sas = SasCode.sasDigits(sharedSecret, transcript, sasModulus)

        showSas(sas)

        // SAS_CONFIRM — the initiator is telling us whether the SAS matched.
        val confirm = transport.expect(LinkFrameType.SAS_CONFIRM, timeoutMillis)
        // A null result is treated as a protocol violation, while a readable `false` is a SAS
        // mismatch.
        val sasConfirmed = ControlFrameMac.readSasConfirm(linkKey, confirm.payload)
            ?: throw ProtocolAbort(PairingError.PROTOCOL_VIOLATION)
        if (!sasConfirmed) throw ProtocolAbort(PairingError.SAS_MISMATCH)

        // SEALED_CODE — open it under K_code, then it's ours to hand over.
        val sealed = transport.expect(LinkFrameType.SEALED_CODE, timeoutMillis)
        // The code key is derived only after the SAS has been confirmed.
        val codeKey = SasCode.kCode(linkKey, transcript)
        val sealedCodePayload = LinkCipher.open(codeKey, sealed.payload)
            ?: throw ProtocolAbort(PairingError.PROTOCOL_VIOLATION)
        val payload = SealedCodePayload.decode(sealedCodePayload)
            ?: throw ProtocolAbort(PairingError.PROTOCOL_VIOLATION)
        diagnostics(BrokerDiagnostic.PhaseEntered(PairingPhase.CODE_RECEIVED, clock() - startedAt))

        // Hand the opaque bytes to the application-side callback; it says yes/no.
        val accepted = redeem(payload)
        // CODE_ACK is sent whether or not the device accepted, so the initiator always learns the
        // answer.
        transport.sendOrAbort(
            LinkFrame(LinkFrameType.CODE_ACK, ControlFrameMac.codeAckPayload(linkKey, accepted)),
        )
        // A refusal returns Failure directly, without an error frame or a PhaseFailed diagnostic.
        if (!accepted) return PairingOutcome.Failure(PairingError.DEVICE_SESSION_FAILED)

        diagnostics(BrokerDiagnostic.Completed(PairingPhase.CODE_RECEIVED, clock() - startedAt))
        return PairingOutcome.Success(linkKey, payload)
    }
}
