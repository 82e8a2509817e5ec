package net.allavan.app.native_.recording.qa

/**
 * QA 事件名常量。
 */
object QaEventNames {
    /** 强打断起点;映射 OrchestratorEvent.PreemptionBegan。 */
    const val PREEMPTION_BEGAN: String = "preemption_began"

    /** 强打断结束。 */
    const val PREEMPTION_ENDED: String = "preemption_ended"

    /** 中断边界;映射 OrchestratorEvent.InterruptionEnded。 */
    const val INTERRUPTION_ENDED: String = "interruption_ended"

    /** 恢复信号;映射 OrchestratorEvent.Recovered,语义为首个新 buffer。 */
    const val FIRST_NEW_BUFFER: String = "first_new_buffer"

    /** 恢复事件名;[qaEventName] 不产生此名。 */
    const val RECOVERED: String = "recovered"
}
