/*
 * Holds at most one transient message in a StateFlow and clears it after a delay. Each show
 * cancels the pending clear before starting its own, so an older timer does not erase a newer
 * message, and dismiss clears at once.
 */
package net.allavan.app.wear.ui.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WToastController(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val autoDismissDelayMs: Long = AUTO_DISMISS_DELAY_MS,
) {
    private val _current = MutableStateFlow<String?>(null)
    val current: StateFlow<String?> = _current.asStateFlow()

    private var dismissJob: Job? = null

    fun show(message: String) {
        dismissJob?.cancel()
        _current.value = message
        // With the default 2000 ms, showing A and then B one second later keeps B visible until
        // two seconds after B.
        dismissJob = scope.launch {
            delay(autoDismissDelayMs)
            _current.value = null
        }
    }

    fun dismiss() {
        dismissJob?.cancel()
        dismissJob = null
        _current.value = null
    }

    companion object {
        const val AUTO_DISMISS_DELAY_MS = 2_000L
    }
}
