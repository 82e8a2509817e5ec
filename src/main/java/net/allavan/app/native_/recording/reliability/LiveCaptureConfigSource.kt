/*
 * Adapts the platform's recording-configuration callback and query into lists of snapshots holding
 * each client's audio session id and silenced flag. register keeps at most one callback in the
 * callback field, dropping any earlier one first, and delivers changes on the given handler, which
 * defaults to the main looper. current reads the active configurations directly and falls back to
 * an empty list when that read fails.
 */
package net.allavan.app.native_.recording.reliability

import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * 真实 CaptureConfigSource：包装 [AudioManager.registerAudioRecordingCallback]。
 *
 * onRecordingConfigChanged 给出当前活跃录制配置列表，
 * 逐项映射为 [CaptureConfigSnapshot]。[current] 走 [AudioManager.getActiveRecordingConfigurations]。
 */
internal class LiveCaptureConfigSource(
    private val audioManager: AudioManager,
    private val handler: Handler = Handler(Looper.getMainLooper()),
) : CaptureConfigSource {

    private var callback: AudioManager.AudioRecordingCallback? = null

    override fun register(onChanged: (List<CaptureConfigSnapshot>) -> Unit) {
        // Unregistering first means a second register call replaces the previous listener instead
        // of stacking two.
        unregister()
        val cb = object : AudioManager.AudioRecordingCallback() {
            override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>?) {
                // A null list from the platform is passed on as an empty list.
                onChanged((configs ?: emptyList()).map(::toSnapshot))
            }
        }
        callback = cb
        audioManager.registerAudioRecordingCallback(cb, handler)
    }

    override fun unregister() {
        callback?.let(audioManager::unregisterAudioRecordingCallback)
        callback = null
    }

    override fun current(): List<CaptureConfigSnapshot> =
        // 读取或映射失败时记录日志并返回空列表
        runCatching { audioManager.activeRecordingConfigurations.map(::toSnapshot) }
            .onFailure { Log.w("CaptureSilenceMonitor", "读取 activeRecordingConfigurations 失败", it) }
            .getOrDefault(emptyList())

    private fun toSnapshot(config: AudioRecordingConfiguration): CaptureConfigSnapshot =
        CaptureConfigSnapshot(
            sessionId = config.clientAudioSessionId,
            silenced = config.isClientSilenced,
        )
}
