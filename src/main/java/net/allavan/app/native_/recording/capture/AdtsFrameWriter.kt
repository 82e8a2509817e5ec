package net.allavan.app.native_.recording.capture

import java.io.IOException
import java.io.OutputStream

/**
 * ADTS 帧组装：AAC raw data（无 ADTS 头）+ 本类生成的 7 字节 ADTS header（无 CRC）。
 *
 * 纯函数 object，不依赖 Android API。
 */
object AdtsFrameWriter {

    /** ISO 14496-3 标准采样率索引表。 */
    private val SAMPLING_FREQ_TABLE = intArrayOf(
        96000, 88200, 64000, 48000, 44100, 32000,
        24000, 22050, 16000, 12000, 11025, 8000
    )

    /** 采样率 → ADTS 索引；不支持抛 IllegalArgumentException。 */
    @Throws(IOException::class)
    fun samplingFreqIndex(sampleRate: Int): Int {
        val idx = SAMPLING_FREQ_TABLE.indexOf(sampleRate)
        // Only rates in the table are accepted: 16000 maps to index 8, and an unlisted rate such
        // as 17000 fails here.
        require(idx >= 0) {
            "不支持的采样率：$sampleRate Hz（支持：${SAMPLING_FREQ_TABLE.joinToString()}）"
        }
        return idx
    }

    /**
     * 生成 7 字节 ADTS 头。aacPayloadLength = AAC raw data 字节数（不含 ADTS 头本身）。
     *
     * ADTS 帧 7 字节布局（无 CRC）：
     * byte0: 0xFF (syncword top)
     * byte1: 0xF1 (syncword low + MPEG-4 + no-CRC)
     * byte2: profile(2b，01 = AAC-LC)|freqIdx(4b)|private(1b)|channel_cfg 高位(1b)
     * byte3: channel_cfg 低位(2b)|帧长高 2b（帧长共 13 bit）
     * byte4: 帧长中位(8b)
     * byte5: 帧长低位(3bit)|0x1F (buffer_fullness 高 5b)
     * byte6: buffer_fullness 低位(6b)|0xFC (尾 2b=0)
     */
    @Throws(IOException::class)
    fun adtsHeader(aacPayloadLength: Int, sampleRate: Int, channels: Int): ByteArray {
        // Frame length includes the 7-byte header and must fit in 13 bits, so the payload can be
        // at most 8184 bytes.
        val frameLength = aacPayloadLength + 7
        val samplingIndex = samplingFreqIndex(sampleRate)
        // For 16 kHz mono with a 100-byte payload, the index is 8 and the frame length is 107,
        // giving FF F1 60 40 0D 7F FC. The all-ones buffer fullness marks VBR.
        return byteArrayOf(
            0xFF.toByte(),
            0xF1.toByte(),
            (0x40 or
                    (samplingIndex shl 2) or
                    (channels shr 2)).toByte(),
            (((channels and 0x3) shl 6) or
                    (frameLength shr 11)).toByte(),
            ((frameLength and 0x7FF) shr 3).toByte(),
            (((frameLength and 0x7) shl 5) or 0x1F).toByte(),
            0xFC.toByte()
        )
    }

    /** 写入一帧完整 ADTS（头 + AAC payload）到流。 */
    @Throws(IOException::class)
    fun writeFrame(
        out: OutputStream,
        aac: ByteArray,
        sampleRate: Int,
        channels: Int,
    ) {
        val header = adtsHeader(aac.size, sampleRate, channels)
        out.write(header)
        out.write(aac)
    }
}
