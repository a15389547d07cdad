package app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Collects the latest [LiveUi] from the transformed recorder state, updates the ViewModel UI. */
internal class LiveUtterancesCollector(
    private val viewModel: MeetingViewModel,
) : FlowCollector<LiveUi> {
    override suspend fun emit(value: LiveUi) {
        // If no recording is in the UI state, it stays null and these live values are dropped.
        viewModel.uiState.update { state ->
            state.copy(
                recording =
                    state.recording?.copy(
                        liveAvailable = value.available,
                        live = value.utterances,
                        inProgress = value.inProgress,
                    )
            )
        }
    }
}
