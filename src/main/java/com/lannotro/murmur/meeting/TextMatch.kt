package com.lannotro.murmur.meeting

/** A single occurrence of a find query inside [Utterance.text]. */
data class TextMatch(
    /** Index into [MeetingTranscript.utterances]. */
    val line: Int,
    val start: Int,
    val end: Int,
)
