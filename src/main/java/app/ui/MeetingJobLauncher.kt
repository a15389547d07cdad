/*
 * Runs the view model's transcription for the meeting an active recording belongs to, passing only
 * its meeting id.
 */
package app.ui

import com.lannotro.murmur.meeting.MeetingRecorder
import kotlinx.coroutines.CoroutineScope

internal class MeetingJobLauncher(
    private val viewModel: MeetingViewModel,
    private val activeRecording: MeetingRecorder.ActiveRecording,
) {
    suspend fun launch(scope: CoroutineScope) {
        // Transcribes the active recording's meeting.
        viewModel.transcribe(activeRecording.meetingId)
    }
}
