package app.ui

/**
 * Word-by-word live captions: a streaming recognizer per source that reports the running text of
 * the current line and then the finished line. Callbacks come from one worker.
 */
class CaptionStream(
    private val engine: Transcriber,
    private val model: ModelInfo,
    private val numSpeakers: Int,
    private val listener: Listener,
) {
    /** Receives each source's running text and its finished lines. */
    interface Listener {
        /** The text so far of the line of source [speaker] that started at [atMs]. */
        fun onText(speaker: Int, text: String, atMs: Long)

        fun onUtterance(speaker: Int, raw: RawUtterance)
    }

    fun start(): Unit = throw NotImplementedError("[speech] word-by-word live preview")

    /** Feeds one frame of source [speaker]. */
    fun feed(speaker: Int, samples: FloatArray): Unit = throw NotImplementedError("[speech] word-by-word live preview")

    /** Finishes the current lines and stops the worker. */
    fun close(): Unit = throw NotImplementedError("[speech] word-by-word live preview")
}
