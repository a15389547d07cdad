package app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

internal class StateCollector(
    private val activeFlow: Flow<Boolean>,
    private val itemsFlow: Flow<List<MicUser>>,
    private val thirdFlow: Flow<Boolean>,
    private val viewModel: MeetingViewModel,
) {
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend fun launchCollection(scope: CoroutineScope) {
        // Combine activeFlow + items + third, then transformLatest: when active && third, emit the same
        // triple once more after 16 s so the tracker is evaluated again with a later clock value.
        combine(activeFlow, itemsFlow, thirdFlow) { active, items, third -> Triple(active, items, third) }
            .transformLatest { triple ->
                emit(triple)
                // transformLatest cancels this pending delay whenever a new triple arrives, so
                // only the latest state gets re-emitted.
                if (triple.first && triple.third) {
                    delay(16_000)
                    emit(triple)
                }
            }
            .collect { (active, items, third) ->
                if (!active) {
                    // Going inactive replaces the tracker, so the next activation starts from a
                    // fresh state.
                    viewModel.micActivity = MicActivityTracker()
                    viewModel.uiState.update { it.copy(call = null) }
                    return@collect
                }
                // The tracker is updated on every emission, including the delayed duplicate, using
                // the current clock.
                val candidate = viewModel.micActivity.update(
                    micUsers = items,
                    micLive = third,
                    nowMs = viewModel.clock(),
                )
                // A Record detection is only shown while the status is Ready and a live recorder is available.
                val suppressRecord = candidate is DetectionState.Record &&
                    (viewModel.downloadState.value != DownloadState.Ready ||
                     !viewModel.recorder.hasLiveRecorder())
                // A suppressed Record writes null, so it also clears any detection shown before.
                val detection = if (suppressRecord) null else candidate
                viewModel.uiState.update { it.copy(call = detection) }
            }
    }
}
