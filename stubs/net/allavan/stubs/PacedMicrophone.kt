// Stands in for the watch microphone: a ShadowAudioRecord source that delivers 16 kHz mono PCM in
// real time (100 ms per read, kept to the clock), as a blocking AudioRecord.read would. It plays a
// WAV file (16-bit PCM, looped) when given one, else a generated voice: speech-like bursts of a few
// seconds with pauses of about a second, so the silence detector and the metering have something to
// see. [mute] makes it deliver silence; [stall] makes reads block without delivering anything, as a
// hung microphone does.
package net.allavan.stubs

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord

class PacedMicrophone(wav: File? = null, private val sampleRate: Int = 16_000) : ShadowAudioRecord.AudioRecordSource {
    @Volatile var mute = false
    @Volatile var stall = false

    private val recording: ShortArray? = wav?.let(::pcmOf)
    private var position = 0L

    /** When the samples read so far were heard (System.nanoTime). */
    private var heardUntil = 0L

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        val count = minOf(sizeInShorts, sampleRate / 10)
        // A read returns once its samples have been heard, on the clock that runs on while the app
        // encodes; one after a pause in reading starts from now.
        if (heardUntil < System.nanoTime() - 200_000_000L) heardUntil = System.nanoTime()
        heardUntil += count * 1_000_000_000L / sampleRate
        Thread.sleep(((heardUntil - System.nanoTime()) / 1_000_000).coerceAtLeast(0))
        if (stall) return 0
        for (i in 0 until count) audioData[offsetInShorts + i] = if (mute) 0 else sample(position + i)
        position += count
        return count
    }

    private fun sample(n: Long): Short {
        recording?.let { return it[(n % it.size).toInt()] }
        // A 4.2 s cycle: 3 s of a voice-like tone whose loudness swells like syllables, then 1.2 s quiet.
        val t = (n % (sampleRate * 42L / 10)).toDouble() / sampleRate
        if (t >= 3.0) return 0
        val syllable = 0.5 + 0.5 * sin(2 * PI * 4 * t)
        return (9_000 * syllable * sin(2 * PI * 180 * t) + 3_000 * syllable * sin(2 * PI * 540 * t)).toInt().toShort()
    }

    /** The 16-bit samples of a PCM WAV file's data chunk (first channel). */
    private fun pcmOf(file: File): ShortArray {
        val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var channels = 1
        var offset = 12
        while (offset + 8 <= bytes.limit()) {
            val id = String(ByteArray(4) { bytes.get(offset + it) })
            val size = bytes.getInt(offset + 4)
            if (id == "fmt ") channels = bytes.getShort(offset + 10).toInt()
            if (id == "data") {
                val frames = size / 2 / channels
                return ShortArray(frames) { bytes.getShort(offset + 8 + it * 2 * channels) }
            }
            offset += 8 + size + (size and 1)
        }
        error("no PCM data in $file")
    }
}
