package app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.lannotro.murmur.meeting.Meeting

/** Pauses the session on dispose if it is on this meeting */
class MeetingDisposable(
    private val session: RecordingSession?,
    private val meeting: Meeting
) : DisposableEffectResult {
    override fun dispose() {
        // Pauses only when a session exists and is on this meeting; others keep running.
        if (session != null &&
            session.state.value.meetingIdOrNull == meeting.id
        ) session.pause()
    }
}
