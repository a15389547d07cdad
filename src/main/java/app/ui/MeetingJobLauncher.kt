package app.ui

import com.lannotro.murmur.meeting.MeetingRecorder
import kotlinx.coroutines.CoroutineScope

internal class MeetingJobLauncher(
    private val viewModel: MeetingViewModel,
    private val activeRecording: MeetingRecorder.ActiveRecording,
) {
    suspend fun launch(scope: CoroutineScope) {
        // Regenerates the summary for the active recording's meeting.
        viewModel.regenerateSummary(activeRecording.meetingId)
    }
}
