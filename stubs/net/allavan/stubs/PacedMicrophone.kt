// Stands in for the watch microphone: a ShadowAudioRecord source that delivers a steady tone in
// real time (100 ms of 16 kHz samples per read), as a blocking AudioRecord.read would.
package net.allavan.stubs

import org.robolectric.shadows.ShadowAudioRecord

class PacedMicrophone(private val sampleRate: Int = 16_000) : ShadowAudioRecord.AudioRecordSource {
    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        val count = minOf(sizeInShorts, sampleRate / 10)
        for (i in 0 until count) audioData[offsetInShorts + i] = if (i % 16 < 8) 8_000 else -8_000
        Thread.sleep(100)
        return count
    }
}
