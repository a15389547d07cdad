/*
 * Turns live audio from several sources into finished lines of text as they are spoken. The caller
 * runs start, which loads the model and creates a single worker thread, then feed for each 20 ms
 * frame of each source, then close. Every frame is handed to that worker, where a SpeechFollower
 * per source gathers frames until a pause or a length limit ends a stretch. The finished stretch
 * is then recognized, and the listener hears about it on the same worker. feed and close need
 * start first, because the worker only exists after it.
 */
package app.ui

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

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

    private lateinit var worker: ExecutorService
    /**
     * One follower per source, indexed by speaker number, so feed's speaker must lie between 0 and
     * numSpeakers − 1.
     */
    private val sources = List(numSpeakers) { SpeechFollower(engine) }

    /** Loads the model, which throws when it cannot be, and starts the worker. */
    fun start() {
        engine.load(model)
        worker = Executors.newSingleThreadExecutor()
    }

    /** Feeds one frame of source [speaker]. */
    fun feed(speaker: Int, samples: FloatArray) = worker.execute {
        val source = sources[speaker]
        val wasSpeaking = source.speaking
        val finished = source.feed(samples)
        // Only the change from silent to speaking is reported here. The change back is reported by
        // finish when a stretch ends.
        if (!wasSpeaking && source.speaking) listener.onSpeechState(speaker, true)
        finished?.let { finish(speaker, source.startMs, it) }
    }

    /** Flushes the last line and stops the worker. */
    fun close() {
        // The flush is queued behind any frames still waiting, and shutdown lets queued tasks run,
        // so the last lines are still delivered before the worker stops.
        worker.execute { sources.forEachIndexed { speaker, source -> source.flush()?.let { finish(speaker, source.startMs, it) } } }
        worker.shutdown()
    }

    private fun finish(speaker: Int, startMs: Long, samples: FloatArray) {
        listener.onSpeechState(speaker, false)
        // Recognition runs on the worker thread, so a slow stretch holds up the frames queued
        // behind it for every source.
        val text = engine.recognize(samples, model, language).lines.joinToString(" ") { it.text }
        // The end time comes from the sample count: 50 frames are 16000 samples, so a stretch
        // starting at 4000 ms ends at 5000 ms. Blank text is dropped, but the speaking-stopped
        // notice has already gone out.
        if (text.isNotBlank()) listener.onUtterance(speaker, RawUtterance(startMs, startMs + samples.size / SAMPLES_PER_MS, text))
    }
}

/**
 * One live source on the worker: collects the frames of the stretch being said, which a pause of
 * 300 ms ends, or a length of 15 s cuts.
 */
internal class SpeechFollower(private val engine: Transcriber) {
    private val frames = ArrayList<FloatArray>()
    private var silentFrames = 0
    /**
     * Total ms fed so far, counted 20 ms per 320-sample frame, whether or not the frame held
     * speech.
     */
    private var heardMs = 0L

    /** Where the stretch being said started, in ms since the first frame. */
    var startMs = 0L
        private set

    /** The frames of the stretch being said. */
    val frameCount: Int get() = frames.size

    val speaking: Boolean get() = frames.isNotEmpty()

    /** Takes one frame; returns the stretch it ends, if any. */
    fun feed(frame: FloatArray): FloatArray? {
        heardMs += frame.size / SAMPLES_PER_MS
        val speech = engine.isSpeech(frame)
        // Silence outside a stretch is dropped, so a stretch always starts with a speech frame.
        if (!speaking && !speech) return null
        // The start is the beginning of this frame. If the third frame is the first with speech,
        // heardMs is 60 and startMs becomes 40.
        if (!speaking) startMs = heardMs - frame.size / SAMPLES_PER_MS
        frames += frame
        // Counts silent frames since the last speech, so any speech frame resets it.
        silentFrames = if (speech) 0 else silentFrames + 1
        // Fifteen silent frames make a 300 ms pause, and 750 frames make 15 s. The returned
        // stretch includes the trailing silent frames.
        return if (silentFrames >= 15 || frames.size >= 750) flush() else null
    }

    /** The stretch said so far. */
    fun heard(): FloatArray {
        // Joins the collected frames into one array in the order they arrived.
        val all = FloatArray(frames.sumOf { it.size })
        var at = 0
        for (frame in frames) {
            frame.copyInto(all, at)
            at += frame.size
        }
        return all
    }

    /** Ends the stretch being said and returns it; null when there is none. */
    fun flush(): FloatArray? = if (speaking) heard().also { frames.clear() } else null
}
