package app.ui

import com.lannotro.murmur.meeting.MeetingRecorder.ActiveRecording
import kotlinx.coroutines.CoroutineScope

/**
 * Collects the `recordingHandle.state` flow and updates the ViewModel's recording
 * UI state with each [CaptureStatus] emission.
 */
internal class CaptureStatusLauncher(
    private val recording: ActiveRecording,
    private val viewModel: MeetingViewModel,
) {
    suspend fun launch(scope: CoroutineScope) {
        // Suspends while the status flow runs; each emission replaces the status stored before.
        recording.recordingHandle.state.collect(CaptureStatusCollector(viewModel))
    }
}
