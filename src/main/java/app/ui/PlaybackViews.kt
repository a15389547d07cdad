/*
 * Renders the playback controls for one meeting: a play/pause button, a position and total clock,
 * and a seek slider, with an error line after them when playback has failed. PlaybackBar reads
 * position, duration and play state from the shared TranscriptionState only when that state's
 * meetingIdOrNull matches this meeting. Otherwise it shows position zero and the meeting's stored
 * duration. Button and slider actions go to the RecordingSession. When nothing is loaded for this
 * meeting, they call playMeeting. Otherwise they call pause, start or seekTo. During a drag, a
 * local slider value overrides the reported position until the drag ends.
 */
package app.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.formatClock

@Composable
fun PlaybackBar(meeting: Meeting, player: RecordingSession, state: TranscriptionState) {
    // Only treat the state as ours when it belongs to this meeting.
    val active = (state as? TranscriptionState.Active)?.takeIf { state.meetingIdOrNull == meeting.id }

    // Holds the dragged position while the user drags, and is null otherwise. Keying on meeting.id
    // drops an unfinished drag when the bar switches to another meeting.
    var sliderMs by remember(meeting.id) { mutableStateOf<Float?>(null) }
    // A dragged value takes priority over the reported position and is truncated to whole
    // milliseconds, so 1234.7f displays as 1234 ms.
    val positionMs = sliderMs?.toLong() ?: (active?.positionMs ?: 0L)
    // When the state is not Active for this meeting, the total comes from the meeting's stored
    // durationMs.
    val total = active?.durationMs ?: meeting.durationMs
    // Preparing disables the button and swaps its icon for a spinner, so taps cannot start a
    // second load.
    val preparing = state.meetingIdOrNull == meeting.id && state is TranscriptionState.Preparing

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 720.dp)
            .testTag("playback-bar"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no Active state for this meeting, a tap loads the audio from zero. Otherwise it
        // toggles between pause and start.
        FilledIconButton(
            modifier = Modifier.testTag("play-pause"),
            onClick = {
                if (active == null) {
                    // Source not loaded yet: load it and play from the start.
                    player.playMeeting(meeting.id, meeting.audioPath, startMs = 0L)
                } else if (active.playing) {
                    player.pause()
                } else {
                    player.start()
                }
            },
            enabled = !preparing,
        ) {
            if (preparing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
            } else {
                // The icon and its content description both follow active?.playing. A null state
                // therefore shows Play.
                Icon(
                    imageVector = if (active?.playing == true) IconSource.pause() else IconSource.play(),
                    contentDescription = if (active?.playing == true) "Pause" else "Play"
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        Text(
            modifier = Modifier.testTag("playback-time"),
            text = formatClock(positionMs) + " / " + formatClock(total),
            style = MaterialTheme.typography.bodySmall,
            fontFamily = MurmurPulse.mono,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.width(14.dp))
        // Remembered so the slider keeps the same interaction source across recompositions.
        val source = remember { MutableInteractionSource() }
        // Both bounds use maxOf(total, 1L) so a zero duration still gives a non-empty range. The
        // value is clamped into it, so a 5000 ms position against a 4000 ms total draws the thumb
        // at the end.
        Slider(
            modifier = Modifier.weight(1f).testTag("playback-slider"),
            value = positionMs.toFloat().coerceIn(0f, maxOf(total, 1L).toFloat()),
            onValueChange = { sliderMs = it },
            valueRange = 0f..maxOf(total, 1L).toFloat(),
            interactionSource = source,
            onValueChangeFinished = {
                val ms = sliderMs?.toLong() ?: return@Slider
                sliderMs = null
                if (active != null) player.seekTo(ms)
                // else: nothing loaded yet; load it and start from the dragged position.
                else player.playMeeting(meeting.id, meeting.audioPath, startMs = ms)
            },
        )
    }
    // The error is emitted after the row, in whatever layout holds the bar, and only for a failure
    // tagged with this meeting's id.
    if (state.meetingIdOrNull == meeting.id && state is TranscriptionState.Failed) {
        Text(
            text = state.message,
            modifier = Modifier.testTag("playback-error"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error
        )
    }
}

/**
 * True for READY, PENDING and FAILED, and false for any other status.
 */
val Meeting.isAvailable: Boolean
    get() = (status == Meeting.Status.READY || status == Meeting.Status.PENDING) || status == Meeting.Status.FAILED
