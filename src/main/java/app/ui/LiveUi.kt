package app.ui

import com.lannotro.murmur.meeting.Utterance

/** Live transcription state: availability, finished utterances and those still in progress. */
data class LiveUi(
    val available: Boolean,
    val utterances: List<Utterance>,
    val inProgress: List<Utterance>,
)
