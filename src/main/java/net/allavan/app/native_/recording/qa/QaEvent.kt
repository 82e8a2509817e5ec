package net.allavan.app.native_.recording.qa

/**
 * 一条可观测事件:事件名与时间戳。
 */
data class QaEvent(
    val name: String,
    val ts: Double,
)
