package app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Collects each [CaptureStatus] emission and updates the ViewModel's recording UI state. */
internal class CaptureStatusCollector(
    private val viewModel: MeetingViewModel,
) : FlowCollector<CaptureStatus> {
    override suspend fun emit(value: CaptureStatus) {
        // A null recording stays null, so statuses that arrive after it is cleared are dropped.
        viewModel.uiState.update { state ->
            state.copy(recording = state.recording?.copy(status = value))
        }
    }
}
