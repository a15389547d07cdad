package com.lannotro.murmur.meeting

import com.lannotro.murmur.summary.AiSummary
import kotlinx.serialization.Serializable

/**
 * A single meeting: its audio, pipeline state, optional [transcript] and [aiSummary], and the
 * user's own metadata (title, notes, done action items and speaker names).
 */
@Serializable
data class Meeting(
    val id: String,
    val title: String,
    val createdAt: Long,
    val origin: Origin,
    val audioPath: String,
    val status: Status,
    val durationMs: Long = 0,
    /** Whether the mic stream was captured. */
    val micRecorded: Boolean = false,
    /** Whether the system-audio stream was captured. */
    val systemRecorded: Boolean = false,
    /** Warnings about parts of the meeting that were not captured. */
    val captureWarnings: List<String> = emptyList(),
    val transcript: MeetingTranscript? = null,
    /** User notes. */
    val notes: List<String> = emptyList(),
    /** Ids of the action items the user marked done. */
    val doneActionItems: Set<String> = emptySet(),
    /** User-given speaker names, keyed by speaker number. */
    val speakerNames: Map<Int, String> = emptyMap(),
    /** Error message, if any. */
    val error: String? = null,
    /** The AI summary of the transcript, or null when there is none. */
    val aiSummary: AiSummary? = null,
    /** Whether the audio has been copied. */
    val audioCopied: Boolean = false,
) {
    enum class Origin { RECORDING, IMPORT }

    /**
     * RECORDING and TRANSCRIBING are the only statuses for which isIdle returns false.
     */
    enum class Status { RECORDING, PENDING, TRANSCRIBING, READY, FAILED }

    /**
     * The speaker label for a transcript line, resolved from the utterance's speaker data and the
     * user's [speakerNames].
     */
    fun speakerNameFor(utterance: Utterance): String? =
        speakerLabel(utterance.speaker, utterance.voice, speakerNames)

    /** True when [status] is PENDING, READY or FAILED. */
    fun isIdle(): Boolean =
        status == Status.PENDING || status == Status.READY || status == Status.FAILED

    /**
     * Whether this meeting matches the library search. A blank query matches everything;
     * otherwise it matches a case-insensitive substring of the title or any transcript line.
     */
    fun matchesQuery(query: String): Boolean {
        // Trimming turns a whitespace-only query into a blank one and strips padding, so "  plan "
        // searches for "plan".
        val q = query.trim()
        if (q.isEmpty()) return true
        // A meeting without a transcript makes the safe call yield null, and == true turns that
        // into false, so only its title can match.
        return title.contains(q, ignoreCase = true) ||
            transcript?.utterances?.any { it.text.contains(q, ignoreCase = true) } == true
    }
}
