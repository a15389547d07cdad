/*
 * Packs player, meeting and utterance into a no-argument action that calls playMeeting with the
 * meeting's id, its audio path and the utterance's startMs.
 */
package app.ui

import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.Utterance

class UtteranceActionRunnable(
    private val player: RecordingSession,
    private val meeting: Meeting,
    private val utterance: Utterance
) : () -> Unit {
    override fun invoke() = player.playMeeting(
        meeting.id, meeting.audioPath, utterance.startMs
    )
}
