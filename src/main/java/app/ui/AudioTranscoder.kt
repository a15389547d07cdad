package app.ui

import java.io.File

/** Decodes audio files into 16-bit PCM WAV. */
interface AudioTranscoder {
    /**
     * Writes [source] to [destination] as a 16-bit little-endian PCM WAV at [sampleRate], mixed
     * down to one channel when [mono] is set. Throws an IOException on failure.
     */
    fun transcode(source: File, destination: File, sampleRate: Int, mono: Boolean)

    companion object {
        /** This computer's transcoder, or null when it has none. */
        fun find(): AudioTranscoder? = throw NotImplementedError("[speech] audio decoding")
    }
}
