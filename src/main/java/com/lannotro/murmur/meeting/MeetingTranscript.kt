package com.lannotro.murmur.meeting

import kotlinx.serialization.Serializable
import app.ui.TranscribeOutput

/**
 * A transcript: its utterances, one language for the whole recording, and its length in
 * milliseconds.
 */
@Serializable
data class MeetingTranscript(
    val utterances: List<Utterance>,
    val language: String?,
    val durationMs: Long,
    val voices: List<VoicePrint> = emptyList(),
) {
    /**
     * A transcript counts as empty when it has no utterances, even if durationMs and language are
     * set.
     */
    val isEmpty: Boolean get() = utterances.isEmpty()

    /**
     * True when any utterance has been labelled with a speaker or a voice.
     */
    val isAnnotated: Boolean get() = utterances.any { it.speaker != null || it.voice != null }

    /**
     * How many utterances have been edited. 0 when none were.
     */
    val editedUtteranceCount: Int get() = utterances.count { it.edited }

    /**
     * fromDto keeps the output's language and duration as given, and voices falls back to its
     * empty default.
     */
    companion object {
        /**
         * Builds a transcript from transcription output; every utterance starts with no speaker,
         * and no voices are set.
         */
        fun fromDto(output: TranscribeOutput): MeetingTranscript =
            MeetingTranscript(
                utterances = output.lines.map { Utterance(it.startMs, it.endMs, it.text, null) },
                language = output.language,
                durationMs = output.durationMs,
            )
    }
}
