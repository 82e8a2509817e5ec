package net.allavan.app.native_.link.protocol

import java.security.SecureRandom
import net.allavan.app.native_.link.crypto.LinkCipher
import net.allavan.app.native_.link.crypto.SasCode
import net.allavan.app.native_.link.crypto.X25519KeyExchange
import net.allavan.app.native_.link.diagnostic.BrokerDiagnostic
import net.allavan.app.native_.link.diagnostic.PairingPhase
import net.allavan.app.native_.link.transport.LinkTransport

/**
 * Handset (phone) side of the link pairing protocol.
 *
 * Runs HELLO → commitment reveal → SAS confirmation → sealed code → code ACK,
 * returning the [PairingOutcome].
 * [fetchCode] supplies the freshly minted [SealedCodePayload].
 */
class PairingInitiator(
    private val transport: LinkTransport,
    private val diagnostics: (BrokerDiagnostic) -> Unit = {},
    private val random: SecureRandom = SecureRandom(),
    private val timeoutMillis: Long = ProtocolConstants.DEFAULT_STEP_TIMEOUT_MILLIS,
    private val clock: () -> Long = System::currentTimeMillis,
    /** Digit modulus for the SAS code. */
    private val sasModulus: Long = SasCode.SAS_MODULUS,
) {
    /**
     * @param fetchCode called once the SAS values are confirmed to match; mints
     * the sealed payload.
     * @param confirmSas shows [sasDigits] to the user; returns whether the
     * handset and device displays matched.
     */
    suspend fun run(
        fetchCode: suspend () -> SealedCodePayload,
        confirmSas: suspend (sasDigits: String) -> Boolean,
    ): PairingOutcome {
        // Diagnostic timings are elapsed milliseconds from this point.
        val startedAtMillis = clock()
        return try {
            // Only ProtocolAbort becomes a Failure with an error frame sent; other exceptions
            // propagate to the caller.
            runInner(fetchCode, confirmSas, startedAtMillis)
        } catch (abort: ProtocolAbort) {
            diagnostics(BrokerDiagnostic.PhaseFailed(PairingPhase.KEY_EXCHANGING, abort.error, 1))
            transport.sendError(abort.error)
            PairingOutcome.Failure(abort.error)
        }
    }

    private suspend fun runInner(
        fetchCode: suspend () -> SealedCodePayload,
        confirmSas: suspend (String) -> Boolean,
        startedAtMillis: Long,
    ): PairingOutcome {
        diagnostics(
            BrokerDiagnostic.PhaseEntered(PairingPhase.KEY_EXCHANGING, clock() - startedAtMillis),
        )
        val keyPair = X25519KeyExchange.generate(random)
        val nInit = ByteArray(ProtocolConstants.NONCE_LEN).also { random.nextBytes(it) }

        transport.sendOrAbort(LinkFrame(LinkFrameType.HELLO_INITIATOR, keyPair.publicKey))

        // Responder hello: 32-byte public key followed by a 32-byte commitment.
        val helloResponse = transport.expect(LinkFrameType.HELLO_RESPONDER, timeoutMillis)
        // Any other length, shorter or longer, aborts before the payload is split.
        if (helloResponse.payload.size != ProtocolConstants.HELLO_RESPONDER_PAYLOAD_LEN) {
            throw ProtocolAbort(PairingError.PROTOCOL_VIOLATION)
        }
        val pubResp = helloResponse.payload.copyOfRange(0, ProtocolConstants.PUBLIC_KEY_LEN)
        val commitResp = helloResponse.payload.copyOfRange(ProtocolConstants.PUBLIC_KEY_LEN, ProtocolConstants.HELLO_RESPONDER_PAYLOAD_LEN)

        val dh = X25519KeyExchange.sharedSecret(keyPair.privateKey, pubResp)
            ?: throw ProtocolAbort(PairingError.PEER_KEY_REJECTED)

        // Reveal our nonce, then check the responder's revealed nonce against its commitment.
        transport.sendOrAbort(LinkFrame(LinkFrameType.REVEAL_INITIATOR, nInit))
        val revealResponse = transport.expect(LinkFrameType.REVEAL_RESPONDER, timeoutMillis)
        if (revealResponse.payload.size != ProtocolConstants.NONCE_LEN) {
            throw ProtocolAbort(PairingError.PROTOCOL_VIOLATION)
        }
        val nResp = revealResponse.payload
        // The responder committed before seeing nInit, so checking its nonce only after ours is
        // revealed stops it from choosing nResp to steer the SAS digits.
        if (!SasCode.matchesCommitment(commitResp, pubResp, nResp)) {
            throw ProtocolAbort(PairingError.COMMITMENT_MISMATCH)
        }

        val transcript = SasCode.transcript(keyPair.publicKey, pubResp, nInit, nResp)
        val kLink = SasCode.kLink(dh, transcript)

        diagnostics(
            BrokerDiagnostic.PhaseEntered(PairingPhase.AWAITING_SAS_CONFIRM, clock() - startedAtMillis),
        )
        val sasDigits = SasCode.sasDigits(dh, transcript, sasModulus)
        val sasConfirmed = confirmSas(sasDigits)

        // The user's SAS verdict is sent authenticated under kLink before aborting on a mismatch.
        transport.sendOrAbort(
            LinkFrame(LinkFrameType.SAS_CONFIRM, ControlFrameMac.sasConfirmPayload(kLink, sasConfirmed)),
        )
        // The verdict goes out first, so the device learns of a mismatch in an authenticated frame
        // before the error frame from run() follows.
        if (!sasConfirmed) throw ProtocolAbort(PairingError.SAS_MISMATCH)

        // Reached only after the user confirmed a match, so a code is never minted for an
        // unverified peer.
        val sealedPayload = fetchCode()
        // The code is sealed under a key derived from kLink and the transcript, not under kLink
        // itself.
        val kCode = SasCode.kCode(kLink, transcript)
        transport.sendOrAbort(
            LinkFrame(LinkFrameType.SEALED_CODE, LinkCipher.seal(kCode, sealedPayload.encode(), random)),
        )

        diagnostics(BrokerDiagnostic.PhaseEntered(PairingPhase.CODE_SENT, clock() - startedAtMillis))
        val ackFrame = transport.expect(LinkFrameType.CODE_ACK, timeoutMillis)
        // Null means the ACK failed authentication or parsing, which is a protocol violation;
        // false is the device reporting its own failure.
        val accepted = ControlFrameMac.readCodeAck(kLink, ackFrame.payload)
            ?: throw ProtocolAbort(PairingError.PROTOCOL_VIOLATION)
        if (!accepted) throw ProtocolAbort(PairingError.DEVICE_SESSION_FAILED)

        diagnostics(BrokerDiagnostic.Completed(PairingPhase.CODE_SENT, clock() - startedAtMillis))
        return PairingOutcome.Success(kLink, null)
    }

}
