package app.ui

import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.Utterance

class UtteranceActionRunnable(
    private val session: RecordingSession,
    private val meeting: Meeting,
    private val utterance: Utterance
) : () -> Unit {
    /**
     * Passes the meeting's id and audio path with this utterance's start time.
     */
    override fun invoke() = session.addUtterance(
        meeting.id, meeting.audioPath, utterance.startMs
    )
}
