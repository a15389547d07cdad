/*
 * Feeds each audio source through its own SpeechFollower and turns what it hears into text with
 * the engine. start must run before feed or close, since it creates the worker. Every feed and the
 * final flush are queued on that single thread, so followers and listener calls happen in arrival
 * order. A follower either hands back a finished stretch, which finish recognizes and reports as a
 * RawUtterance, or, on every 50th frame while speaking, its audio so far is recognized for the
 * running text.
 */
package app.ui

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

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

        /**
         * A finished, non-blank line of source [speaker], with its start and end time.
         */
        fun onUtterance(speaker: Int, raw: RawUtterance)
    }

    /**
     * Set by start; calling feed or close before it throws, because the property is still
     * uninitialised.
     */
    private lateinit var worker: ExecutorService
    /**
     * One follower per source index, so [speaker] in feed must lie in 0 until numSpeakers.
     */
    private val sources = List(numSpeakers) { SpeechFollower(engine) }

    /** Loads the model, which throws when it cannot be, and starts the worker. */
    fun start() {
        // Loading comes first, so a failed load leaves no worker thread behind.
        engine.load(model)
        worker = Executors.newSingleThreadExecutor()
    }

    /** Feeds one frame of source [speaker]; the running text is told each second of speech. */
    fun feed(speaker: Int, samples: FloatArray) = worker.execute {
        val source = sources[speaker]
        val finished = source.feed(samples)
        when {
            finished != null -> finish(speaker, source.startMs, finished)
            source.speaking && source.frameCount % 50 == 0 ->
                listener.onText(speaker, textOf(source.heard()), source.startMs)
        }
    }

    /** Finishes the current lines and stops the worker. */
    fun close() {
        // Queued behind any frames already fed, so the flush sees them all; shutdown still runs
        // queued tasks but accepts no new ones.
        worker.execute { sources.forEachIndexed { speaker, source -> source.flush()?.let { finish(speaker, source.startMs, it) } } }
        worker.shutdown()
    }

    private fun finish(speaker: Int, startMs: Long, samples: FloatArray) {
        val text = textOf(samples)
        // Blank text is dropped; the end time adds the sample count converted to ms.
        if (text.isNotBlank()) listener.onUtterance(speaker, RawUtterance(startMs, startMs + samples.size / SAMPLES_PER_MS, text))
    }

    /**
     * The recognizer's lines are joined with single spaces, always recognized as English.
     */
    private fun textOf(samples: FloatArray) =
        engine.recognize(samples, model, "en").lines.joinToString(" ") { it.text }
}
