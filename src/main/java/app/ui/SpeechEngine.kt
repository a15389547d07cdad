package app.ui

import java.io.File

/**
 * The on-device speech engine under [Transcriber], [Diarizer] and the live streams: it tells
 * speech from silence, recognizes words and describes voices. The start picks it. Samples are
 * 16 kHz mono, from -1 to 1.
 */
interface SpeechEngine {
    /** Whether the 20 ms [frame] holds speech. */
    fun isSpeech(frame: FloatArray): Boolean

    /**
     * The words said in [samples], one line per word with its times in ms, recognized with the
     * model files in [model]; a null [language] is detected.
     */
    fun recognize(samples: FloatArray, model: File, language: String?): TranscribeOutput

    /** The voice in [samples] as a vector: the same voice gives vectors close in cosine. */
    fun embed(samples: FloatArray): FloatArray
}
