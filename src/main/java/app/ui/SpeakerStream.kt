package app.ui

/**
 * Line-at-a-time live transcription: speech is detected per source in the fed 20 ms frames, and
 * each finished stretch is transcribed with [engine] and [model]. Callbacks come from one worker.
 */
class SpeakerStream(
    private val engine: Transcriber,
    private val model: ModelInfo,
    private val numSpeakers: Int,
    private val listener: Listener,
    private val language: String?,
) {
    /** Receives each source's finished lines and when it starts or stops speaking. */
    interface Listener {
        fun onUtterance(speaker: Int, raw: RawUtterance)

        fun onSpeechState(speaker: Int, speaking: Boolean)
    }

    fun start(): Unit = throw NotImplementedError("[speech] line-at-a-time live preview")

    /** Feeds one frame of source [speaker]. */
    fun feed(speaker: Int, samples: FloatArray): Unit = throw NotImplementedError("[speech] line-at-a-time live preview")

    /** Flushes the last line and stops the worker. */
    fun close(): Unit = throw NotImplementedError("[speech] line-at-a-time live preview")
}
