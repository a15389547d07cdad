package app.ui

import com.lannotro.murmur.meeting.Speaker

/** A single transcript line, as input for the notes extractors. */
data class NoteLine(
    val text: String,
    val startMs: Long,
    val speaker: Speaker?,
    val voice: Int?,
)
