package net.allavan.app.native_.recording.qa

import net.allavan.app.native_.recording.orchestrator.OrchestratorEvent

/**
 * [OrchestratorEvent] → QA 事件名的映射:
 *
 *  - [OrchestratorEvent.PreemptionBegan] → [QaEventNames.PREEMPTION_BEGAN]
 *  - [OrchestratorEvent.InterruptionEnded] → [QaEventNames.INTERRUPTION_ENDED]
 *  - [OrchestratorEvent.Recovered] → [QaEventNames.FIRST_NEW_BUFFER]
 *  - 其余 → null(调用方跳过)
 */
fun qaEventName(event: OrchestratorEvent): String? =
    when (event) {
        is OrchestratorEvent.PreemptionBegan -> QaEventNames.PREEMPTION_BEGAN
        is OrchestratorEvent.InterruptionEnded -> QaEventNames.INTERRUPTION_ENDED
        is OrchestratorEvent.Recovered -> QaEventNames.FIRST_NEW_BUFFER
        else -> null
    }
