package app.ui

import com.lannotro.murmur.meeting.Utterance
import kotlinx.coroutines.flow.StateFlow

/**
 * A live transcription session. Feed it mic and reference frames as they arrive; it publishes
 * finalized [Utterance]s through [utterances] and the in-progress lines through [pending].
 */
interface TranscriptionSession : AutoCloseable {
    /** Process one frame of each side: the mic and the reference. */
    fun processFrame(
        mic: FloatArray,
        ref: FloatArray,
    )

    /**
     * Finalized utterances, kept apart from the in-progress lines.
     */
    val utterances: StateFlow<List<Utterance>>

    /**
     * Lines still being transcribed, not yet in utterances.
     */
    val pending: StateFlow<List<Utterance>>

    override fun close()
}
