package app.ui

import com.lannotro.murmur.meeting.EchoCanceller
import com.lannotro.murmur.meeting.Speaker
import com.lannotro.murmur.meeting.TranscriptMerger
import com.lannotro.murmur.meeting.Utterance
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds one meeting's committed [Utterance]s, merged for the UI, and the live pending line per
 * speaking side.
 */
class TranscriptStore {
    // Echo canceller applied to mic frames against the reference.
    private val echoCanceller = EchoCanceller()

    /**
     * All committed lines per side, kept unfiltered, so YOU lines are rechecked against every
     * later OTHER line.
     */
    private val committedYou = ArrayList<Utterance>()
    private val committedOthers = ArrayList<Utterance>()

    private val _utterances = MutableStateFlow<List<Utterance>>(emptyList())
    val utterances: StateFlow<List<Utterance>> = _utterances.asStateFlow()

    /** Live tentative line per speaking side. */
    private var pendingBySpeaker: Map<Speaker, Utterance> = emptyMap()
    private val _pending = MutableStateFlow<List<Utterance>>(emptyList())
    val pending: StateFlow<List<Utterance>> = _pending.asStateFlow()

    /** Milliseconds of 16 kHz mic audio passed through [processFrame]: where the live lines are now. */
    @Volatile private var heardMs = 0L

    /**
     * Echo-cancels one mic frame against the reference frame. Unless both are exactly
     * [WINDOW_SIZE] samples, the mic frame is returned unchanged.
     */
    fun processFrame(
        mic: FloatArray,
        reference: FloatArray,
    ): FloatArray {
        heardMs += mic.size / SAMPLES_PER_MS
        return if (mic.size == reference.size && mic.size == WINDOW_SIZE) {
            echoCanceller.cancel(mic, reference)
        } else {
            mic
        }
    }

    /** Committed utterance into the UI merge; your lines that duplicate the other side are dropped. */
    fun addUtterance(utterance: Utterance) {
        if (utterance.speaker == Speaker.YOU) committedYou += utterance else committedOthers += utterance
        // A YOU line stays hidden while it duplicates any OTHER line. The whole merge is rebuilt
        // on every add, so the cost grows with the transcript.
        val mergedYou = committedYou.filterNot { TranscriptMerger.isDuplicate(it, committedOthers) }
        _utterances.value =
            (mergedYou + committedOthers)
                .sortedWith(compareBy({ it.startMs }, { it.speaker }))
    }

    /** Speaking side went active/idle: seed/clear that side's pending line. */
    fun setSpeaking(
        speaker: Speaker,
        speaking: Boolean,
        atMs: Long = heardMs,
    ) {
        val next =
            if (speaking) {
                // An existing pending line is kept; otherwise an empty one is seeded at [atMs].
                pendingBySpeaker[speaker] ?: Utterance(atMs, atMs, "", speaker)
            } else {
                null
            }
        // A null next removes this speaker's entry; otherwise the entry is added or replaced.
        publishPending(next?.let { pendingBySpeaker + (speaker to it) } ?: (pendingBySpeaker - speaker))
    }

    /** Refresh the speaking side's live tentative text; empty text clears it. */
    fun setPendingText(
        speaker: Speaker,
        text: String,
        startMs: Long,
    ) {
        if (text.isEmpty()) {
            publishPending(pendingBySpeaker - speaker)
            return
        }
        // Replaces any earlier pending line for this side rather than appending to it.
        publishPending(pendingBySpeaker + (speaker to Utterance(startMs, startMs, text, speaker)))
    }

    /** Stores the pending lines and publishes them sorted by start, then speaker. */
    private fun publishPending(next: Map<Speaker, Utterance>) {
        // Stored before publishing, so the next update builds on this map.
        pendingBySpeaker = next
        _pending.value =
            next.values
                .sortedWith(compareBy({ it.startMs }, { it.speaker }))
    }

    companion object {
        /**
         * processFrame echo-cancels only mic and reference frames of exactly this many samples.
         */
        const val WINDOW_SIZE = 320
    }
}
