/*
 * Records mono 16-bit PCM from the voice-recognition source on a daemon thread, passes each read
 * through an AAC-LC MediaCodec encoder, and appends every encoded frame to the output file with an
 * ADTS header. start opens the file, then the recorder, then the encoder; if a step fails, it
 * releases whatever it already opened before throwing, and only then launches the loop.
 * stopAndFlush sets the stop flag, joins the thread, drains the encoder to end of stream and
 * releases everything. The caller and the loop thread share the volatile flags and the stored
 * capture error, and that error is rethrown from stopAndFlush rather than from the thread. The
 * byte and frame counters are atomic, so currentSegmentSizeBytes can be read while the thread
 * writes.
 */
package net.allavan.app.native_.recording.capture

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicLong

/**
 * AudioCapture 的生产实现，录制 VOICE_RECOGNITION 音源（单声道 PCM）→ ADTS AAC 文件。
 *
 * 所有音频 / 编解码错误均包装为 [AudioCaptureException] 抛出。
 */
internal class LiveAudioCapture : AudioCapture {

    // 后台采集线程
    private var captureThread: Thread? = null

    // 采集期间的 PCM 监听器，null = 无监听
    @Volatile private var pcmListener: ((ShortArray, Int) -> Unit)? = null

    // 当前分段的编码写入大小
    private val _sizeBytes: AtomicLong = AtomicLong(0L)

    // AudioRecord 实例
    @Volatile private var audioRecord: AudioRecord? = null

    // MediaCodec 编码器
    private var codec: MediaCodec? = null

    // 输出文件流
    private var fileOut: FileOutputStream? = null

    // 采集期的编码参数（start 时记录，采集线程与排空共用）
    @Volatile private var captureSettings: AudioSettings = AudioSettings()

    // 采集线程记录的执行期异常
    @Volatile private var captureError: AudioCaptureException? = null

    // 当前分段已写入的 ADTS 帧计数
    private val _frameCount: AtomicLong = AtomicLong(0L)

    /**
     * Set only after every resource exists and recording has begun, and cleared only in
     * releaseResources; a loop that dies on its own error therefore still reports capturing until
     * stopAndFlush is called.
     */
    @Volatile private var capturing: Boolean = false

    // 停止标志
    @Volatile private var stopRequested: Boolean = false

    override val isCapturing: Boolean get() = capturing

    override fun currentSegmentSizeBytes(): Long = _sizeBytes.get()

    /**
     * Returns 0 before start, after stopAndFlush, or when reading the session id throws.
     */
    override fun currentAudioSessionId(): Int =
        try {
            audioRecord?.audioSessionId ?: 0
        } catch (_: Throwable) {
            0
        }

    /**
     * The listener runs on the capture thread before each encode and receives the same reused
     * buffer every time, with only the first count samples valid, so it must copy anything it
     * keeps.
     */
    override fun setPcmListener(listener: ((ShortArray, Int) -> Unit)?) {
        pcmListener = listener
    }

    override fun start(outputFile: File, settings: AudioSettings) {
        // Rejects a second start before any state is reset, so a running segment's counters and
        // error are left untouched.
        if (isCapturing) throw AudioCaptureException.AlreadyCapturing()

        captureError = null
        stopRequested = false
        _sizeBytes.set(0L)
        _frameCount.set(0L)
        captureSettings = settings

        // 1. 打开输出文件
        val fos = try {
            FileOutputStream(outputFile)
        } catch (e: Exception) {
            throw AudioCaptureException.IoError("无法打开输出文件：${outputFile.path}", e)
        }
        fileOut = fos

        // 2. AudioRecord 初始化
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val minBufSize = AudioRecord.getMinBufferSize(settings.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize reports an unsupported rate or format through these negative codes
        // instead of throwing.
        if (minBufSize == AudioRecord.ERROR_BAD_VALUE || minBufSize == AudioRecord.ERROR) {
            fos.close()
            throw AudioCaptureException.HardwareError("AudioRecord.getMinBufferSize 返回错误：$minBufSize（sampleRate=${settings.sampleRate}）")
        }
        // Doubling adds headroom; for example, a minimum of 3840 bytes gives 7680 bytes, which is
        // 3840 shorts per read, and the same value is offered to the encoder as its maximum input
        // size.
        val bufSize = minBufSize * 2

        val ar = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                settings.sampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                bufSize,
            )
        } catch (e: Exception) {
            fos.close()
            throw AudioCaptureException.HardwareError("AudioRecord 构造失败", e)
        }
        // The constructor can return without throwing yet leave the recorder uninitialized, for
        // example without record permission, so the state must be checked.
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            ar.release()
            fos.close()
            throw AudioCaptureException.HardwareError(
                "AudioRecord 初始化失败（state=${ar.state}），检查录音权限或硬件。"
            )
        }
        audioRecord = ar

        // 3. MediaCodec 编码器（AAC-LC / ADTS）
        // The recorder is mono (CHANNEL_IN_MONO), so the encoder is told one channel whatever
        // settings.channels asks.
        val format = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            settings.sampleRate,
            CAPTURE_CHANNELS,
        ).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            // Converts kbps to bits per second, so 64 becomes 64000.
            setInteger(MediaFormat.KEY_BIT_RATE, settings.bitrateKbps * 1000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufSize)
        }

        // Kept so that an encoder created before configure or start throws is released too.
        var created: MediaCodec? = null
        // created is assigned before configure and start, so the catch can release an encoder that
        // exists but failed to configure or start.
        val mc = try {
            MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).also {
                created = it
                it.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                it.start()
            }
        } catch (e: Exception) {
            created?.release()
            ar.release()
            fos.close()
            throw AudioCaptureException.CodecError("MediaCodec 初始化失败", e)
        }
        codec = mc

        // 4. 开始录音 & 启动后台采集线程
        ar.startRecording()
        capturing = true

        val thread = Thread(
            {
                captureLoop(ar, mc, fos, settings, bufSize)
            },
            "allavan-audio-capture",
        )
        // Daemon, so a loop that has not yet been stopped does not keep the process alive.
        thread.isDaemon = true
        thread.start()
        captureThread = thread
    }

    override fun stopAndFlush(): CaptureFlushResult {
        if (!isCapturing) throw AudioCaptureException.NotCapturing()

        // 通知采集线程停止，并等待结束
        stopRequested = true
        // The loop checks stopRequested only between a read and its encode, so this waits for the
        // step in progress, for at most 5000 ms.
        captureThread?.join(5000)
        captureThread = null

        // 采集线程已退出，独占 MediaCodec，安全地排空并写入 EOS 帧
        val mc = codec
        val fos = fileOut
        val settings = captureSettings
        if (mc != null && fos != null) {
            try {
                drainEncoderEos(mc, fos, settings)
            } catch (e: AudioCaptureException) {
                // Keeps the first failure: an error already stored by the capture thread wins over
                // one from draining.
                if (captureError == null) captureError = e
            }
        }

        // Runs before the rethrow, so the recorder, encoder and file are released on the failure
        // path too.
        releaseResources()

        captureError?.let { throw it }

        // sizeBytes includes the 7-byte ADTS header of every frame, not just the AAC payload.
        return CaptureFlushResult(sizeBytes = _sizeBytes.get(), frameCount = _frameCount.get())
    }

    // ========== 内部实现 ==========

    private fun captureLoop(
        ar: AudioRecord,
        mc: MediaCodec,
        fos: FileOutputStream,
        settings: AudioSettings,
        bufSize: Int,
    ) {
        // Converts bufSize from bytes to 16-bit samples.
        val pcmBuf = ShortArray(bufSize / 2)

        try {
            // A negative read ends the loop by throwing; zero just polls again.
            while (!stopRequested) {
                val read = ar.read(pcmBuf, 0, pcmBuf.size)
                when {
                    read > 0 -> {
                        // 回调 PCM 监听器（若已设置）
                        pcmListener?.invoke(pcmBuf, read)
                        encodeAndWrite(mc, fos, pcmBuf, read, settings, isEos = false)
                    }
                    read == 0 -> Unit // 暂无数据，继续
                    else -> throw AudioCaptureException.HardwareError("AudioRecord.read 返回错误码：$read")
                }
            }
        } catch (e: AudioCaptureException) {
            // The thread ends here, and the error only surfaces when stopAndFlush rethrows it.
            captureError = e
        } catch (e: Exception) {
            captureError = AudioCaptureException.HardwareError("采集线程意外异常", e)
        }
    }

    private fun encodeAndWrite(
        mc: MediaCodec,
        fos: FileOutputStream,
        pcmBuf: ShortArray,
        readCount: Int,
        settings: AudioSettings,
        isEos: Boolean,
    ) {
        // 把 PCM 送入编码器
        val inputIdx = mc.dequeueInputBuffer(CODEC_TIMEOUT_US)
        // If no input slot frees within CODEC_TIMEOUT_US, this read's PCM is dropped, but pending
        // output is still drained.
        if (inputIdx >= 0) {
            val inputBuf = mc.getInputBuffer(inputIdx)
                ?: throw AudioCaptureException.CodecError("getInputBuffer($inputIdx) 返回 null")
            inputBuf.clear()
            // Copies only what fits; for example, 3840 samples into a 4096-byte slot sends 2048
            // samples and discards the rest.
            val samplesToCopy = minOf(readCount, inputBuf.remaining() / 2)
            val byteCount = samplesToCopy * 2
            // Writes each sample little-endian, low byte first, so -2 (0xFFFE) becomes 0xFE then
            // 0xFF.
            for (i in 0 until samplesToCopy) {
                val s = pcmBuf[i].toInt()
                inputBuf.put((s and 0xFF).toByte())
                inputBuf.put(((s shr 8) and 0xFF).toByte())
            }
            val flags = if (isEos) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
            // The presentation time is the wall clock in microseconds taken at queue time, not a
            // count derived from samples.
            mc.queueInputBuffer(inputIdx, 0, byteCount, System.nanoTime() / 1000L, flags)
        }
        // 排空输出（普通监听阶段不阻塞等待 EOS）
        drainOutputBuffers(mc, fos, settings, waitForEos = false)
    }

    /** 排空编码器并写入 EOS。仅在采集线程退出后（stopAndFlush 内）调用，独占 codec。 */
    private fun drainEncoderEos(mc: MediaCodec, fos: FileOutputStream, settings: AudioSettings) {
        // Queues a zero-length end-of-stream buffer after waiting up to 100 ms for a slot; if none
        // frees, the drain below still runs but is bounded only by the iteration cap.
        val inputIdx = mc.dequeueInputBuffer(100_000L)
        if (inputIdx >= 0) {
            mc.queueInputBuffer(inputIdx, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }
        drainOutputBuffers(mc, fos, settings, waitForEos = true)
    }

    private fun drainOutputBuffers(
        mc: MediaCodec,
        fos: FileOutputStream,
        settings: AudioSettings,
        waitForEos: Boolean,
    ) {
        val outInfo = MediaCodec.BufferInfo()
        var safetyCounter = 0
        // In end-of-stream mode, INFO_TRY_AGAIN_LATER keeps looping, so the 200-iteration cap at
        // up to 10 ms each bounds the wait to about 2 seconds.
        while (safetyCounter++ < MAX_DRAIN_ITERATIONS) {
            val outIdx = mc.dequeueOutputBuffer(outInfo, 10_000L)
            when {
                outIdx == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if (!waitForEos) return // 普通监听阶段无数据即返回
                }
                outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> Unit // 忽略
                outIdx >= 0 -> {
                    val outBuf = mc.getOutputBuffer(outIdx)
                    // Codec-config buffers are skipped because each ADTS header already carries
                    // the profile, rate and channel count.
                    if (outBuf != null && outInfo.size > 0 && (outInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        outBuf.position(outInfo.offset)
                        outBuf.limit(outInfo.offset + outInfo.size)
                        val frame = ByteArray(outInfo.size)
                        outBuf.get(frame)
                        try {
                            // The counters below add 7 bytes of header per frame, so a 371-byte
                            // frame adds 378 to the size.
                            AdtsFrameWriter.writeFrame(fos, frame, settings.sampleRate, CAPTURE_CHANNELS)
                        } catch (e: Exception) {
                            throw AudioCaptureException.IoError("写 ADTS 帧失败", e)
                        }
                        // ADTS 帧头 = 7 字节，累加进分段字节计数
                        _sizeBytes.addAndGet(outInfo.size + 7L)
                        _frameCount.incrementAndGet()
                    }
                    // Skipped and empty buffers are returned as well, so the encoder can reuse the
                    // slot.
                    mc.releaseOutputBuffer(outIdx, false)
                    // The end-of-stream flag stops the drain in either mode.
                    if ((outInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return
                }
                else -> return // 其他负值状态码直接返回
            }
        }
    }

    private fun releaseResources() {
        // Cleared first, so isCapturing is false even if a release step throws.
        capturing = false

        // Each step has its own try, so one failure does not skip the rest; the recorder stops
        // first, then the encoder, then the file is flushed and closed.
        try { audioRecord?.stop() } catch (_: Exception) {}
        try { audioRecord?.release() } catch (_: Exception) {}
        audioRecord = null

        try { codec?.stop() } catch (_: Exception) {}
        try { codec?.release() } catch (_: Exception) {}
        codec = null

        try { fileOut?.flush() } catch (_: Exception) {}
        try { fileOut?.close() } catch (_: Exception) {}
        fileOut = null
    }

    /**
     * CODEC_TIMEOUT_US applies only to input dequeue during capture; output dequeue uses its own
     * 10 ms wait, and end-of-stream input waits 100 ms.
     */
    companion object {
        /** MediaCodec 输入缓冲区等待超时（微秒） */
        private const val CODEC_TIMEOUT_US = 10_000L

        /** 排空输出缓冲次数上限（防死循环） */
        private const val MAX_DRAIN_ITERATIONS = 200

        /** 采集固定为单声道（CHANNEL_IN_MONO），编码器与 ADTS 头按此声明 */
        private const val CAPTURE_CHANNELS = 1
    }
}
