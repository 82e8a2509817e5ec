package net.allavan.app.native_.recording.capture

import java.io.File

/**
 * 平台音频采集抽象：开始捕获到单段文件、停止并 flush、读当前状态。
 */
internal interface AudioCapture {

    /**
     * 系统音频 session ID，供音效处理（如 [android.media.audiofx.AcousticEchoCanceler]）使用；
     * 默认返回 0。
     */
    fun currentAudioSessionId(): Int = 0

    /** 是否正在捕获。 */
    val isCapturing: Boolean

    /** 当前段累计字节数。 */
    fun currentSegmentSizeBytes(): Long

    /** PCM 旁路监听（录制页电平条用）——在原始 [ShortArray] 帧出编码器前喂一份；`null` 即关。 */
    fun setPcmListener(listener: ((samples: ShortArray, readCount: Int) -> Unit)?)

    /**
     * 开始捕获音频到 [outputFile] 的单段。
     *
     * @param outputFile 目标 ADTS `.aac` 文件
     * @param settings   采样率 / 通道数 / 比特率
     */
    fun start(outputFile: File, settings: AudioSettings)

    /**
     * 停止捕获并 flush 文件；返最终段元数据。
     *
     * @return 最终段文件大小 / 帧数
     */
    fun stopAndFlush(): CaptureFlushResult
}
