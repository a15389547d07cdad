package app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.lannotro.murmur.meeting.Meeting

/** Pauses the player on dispose if it is on this meeting */
class MeetingDisposable(
    private val player: RecordingSession?,
    private val meeting: Meeting
) : DisposableEffectResult {
    override fun dispose() {
        // Pauses only when a player exists and is on this meeting; others keep running.
        if (player != null &&
            player.state.value.meetingIdOrNull == meeting.id
        ) player.pause()
    }
}
