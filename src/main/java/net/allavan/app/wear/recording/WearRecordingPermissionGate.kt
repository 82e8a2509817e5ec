package net.allavan.app.wear.recording

/**
 * Decides what a tap on the idle face does about the microphone permission. Only RECORD_AUDIO
 * gates recording; notifications are asked for in the same system dialog but never block it.
 *
 * • granted → [WearPermissionDecision.Granted];
 * • never asked, or the system still offers the dialog (rationale) → [WearPermissionDecision.RequestSystemDialog];
 * • asked before and no rationale, i.e. denied for good → [WearPermissionDecision.ShowDeniedGuide].
 */
class WearRecordingPermissionGate {
    fun evaluate(
        recordAudioGranted: Boolean,
        notificationsGranted: Boolean,
        shouldShowRationale: Boolean,
        hasRequestedSystemPermissionBefore: Boolean,
    ): WearPermissionDecision = when {
        recordAudioGranted -> WearPermissionDecision.Granted
        !hasRequestedSystemPermissionBefore || shouldShowRationale -> WearPermissionDecision.RequestSystemDialog
        else -> WearPermissionDecision.ShowDeniedGuide
    }
}
