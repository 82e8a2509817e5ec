/*
 * Holds one immutable listening-presentation state and admits it only through a validating
 * factory, so every instance meets the phase and identity rules checked in createOrNull.
 * Recording, Recovering and Stopping count as active phases, which must carry a non-blank
 * recording id, a non-blank session id and a start time. Other phases must carry none of these
 * three, zero accumulated time and no running-since time. Equality and hashing cover all eight
 * fields, including revision, so two snapshots that differ only in revision are unequal.
 */
package net.allavan.app.native_.recording.presentation

import net.allavan.app.native_.recording.model.RecordingState

/**
 * The constructor is private, so instances come only from createOrNull.
 */
class ListeningPresentationSnapshot private constructor(
    val revision: ULong,
    val phase: RecordingState,
    val activeRecordingId: String?,
    val listeningSessionId: String?,
    val sessionStartedAtMs: Long?,
    val lastSessionStartedAtMs: Long?,
    val accumulatedRecordingMs: Long,
    val recordingRunningSinceMs: Long?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ListeningPresentationSnapshot) return false
        return revision == other.revision &&
            phase == other.phase &&
            activeRecordingId == other.activeRecordingId &&
            listeningSessionId == other.listeningSessionId &&
            sessionStartedAtMs == other.sessionStartedAtMs &&
            lastSessionStartedAtMs == other.lastSessionStartedAtMs &&
            accumulatedRecordingMs == other.accumulatedRecordingMs &&
            recordingRunningSinceMs == other.recordingRunningSinceMs
    }

    /**
     * Combines the fields in declaration order with the 31 multiplier; a null optional field adds
     * 0, which stays consistent with equals.
     */
    override fun hashCode(): Int {
        var result = revision.hashCode()
        result = 31 * result + phase.hashCode()
        result = 31 * result + (activeRecordingId?.hashCode() ?: 0)
        result = 31 * result + (listeningSessionId?.hashCode() ?: 0)
        result = 31 * result + (sessionStartedAtMs?.hashCode() ?: 0)
        result = 31 * result + (lastSessionStartedAtMs?.hashCode() ?: 0)
        result = 31 * result + accumulatedRecordingMs.hashCode()
        result = 31 * result + (recordingRunningSinceMs?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "ListeningPresentationSnapshot(revision=$revision, phase=$phase, " +
            "activeRecordingId=$activeRecordingId, listeningSessionId=$listeningSessionId, " +
            "sessionStartedAtMs=$sessionStartedAtMs, lastSessionStartedAtMs=$lastSessionStartedAtMs, " +
            "accumulatedRecordingMs=$accumulatedRecordingMs, " +
            "recordingRunningSinceMs=$recordingRunningSinceMs)"

    companion object {
        fun isActivePhase(phase: RecordingState): Boolean =
            phase == RecordingState.Recording ||
                phase == RecordingState.Recovering ||
                phase == RecordingState.Stopping

        /**
         * Returns null instead of throwing when the field combination breaks a rule; for example,
         * phase Recording with recordingRunningSinceMs null is rejected by the running-since
         * check.
         */
        fun createOrNull(
            revision: ULong,
            phase: RecordingState,
            activeRecordingId: String?,
            listeningSessionId: String?,
            sessionStartedAtMs: Long?,
            lastSessionStartedAtMs: Long?,
            accumulatedRecordingMs: Long,
            recordingRunningSinceMs: Long?,
        ): ListeningPresentationSnapshot? {
            val activePhase = isActivePhase(phase)
            val activeIdentityComplete =
                activeRecordingId.isNonBlankNullable() &&
                    listeningSessionId.isNonBlankNullable() &&
                    sessionStartedAtMs != null
            // Checks only presence, so even a blank id in an inactive phase makes the snapshot
            // invalid.
            val anyPresentationIdentityPresent =
                activeRecordingId != null ||
                    listeningSessionId != null ||
                    sessionStartedAtMs != null

            if (activePhase && !activeIdentityComplete) return null
            if (!activePhase && anyPresentationIdentityPresent) return null
            // recordingRunningSinceMs is set exactly when the phase is Recording; Recovering and
            // Stopping may keep accumulated time but have no running clock.
            if ((recordingRunningSinceMs != null) != (phase == RecordingState.Recording)) return null
            if (accumulatedRecordingMs < 0) return null
            // lastSessionStartedAtMs is never checked, so any phase may carry it.
            if (!activePhase && (accumulatedRecordingMs != 0L || recordingRunningSinceMs != null)) return null

            return ListeningPresentationSnapshot(
                revision = revision,
                phase = phase,
                activeRecordingId = activeRecordingId,
                listeningSessionId = listeningSessionId,
                sessionStartedAtMs = sessionStartedAtMs,
                lastSessionStartedAtMs = lastSessionStartedAtMs,
                accumulatedRecordingMs = accumulatedRecordingMs,
                recordingRunningSinceMs = recordingRunningSinceMs,
            )
        }

        /**
         * True only for a non-null string with at least one non-whitespace character.
         */
        private fun String?.isNonBlankNullable(): Boolean = this != null && isNotBlank()
    }
}
