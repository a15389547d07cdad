package app.ui

import com.lannotro.murmur.meeting.MeetingRecorder.ActiveRecording
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.transformLatest

/**
 * Assembles the `recording.state → LiveUi` pipeline and collects it into the
 * ViewModel's UI state. The per-state transformation is delegated to
 * [RecorderStateTransform.transformState].
 */
internal class LiveUtterancesLauncher(
    private val recording: ActiveRecording,
    private val viewModel: MeetingViewModel,
) {
    /**
     * transformLatest cancels the previous state's pipeline when a new state arrives, so old lanes
     * stop updating the UI. This suspends until recording.state completes.
     */
    suspend fun launch(scope: CoroutineScope) {
        recording.state
            .transformLatest { state ->
                with(RecorderStateTransform) { transformState(state) }
            }
            .collect(LiveUtterancesCollector(viewModel))
    }
}
