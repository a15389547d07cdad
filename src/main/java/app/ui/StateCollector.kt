package app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

internal class StateCollector(
    private val enabledFlow: Flow<Boolean>,
    private val micUsersFlow: Flow<List<MicUser>>,
    private val recordingFlow: Flow<Boolean>,
    private val viewModel: MeetingViewModel,
) {
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend fun launchCollection(scope: CoroutineScope) {
        // Combine enabledFlow + micUsersFlow + recordingFlow, then transformLatest: when enabled and
        // recording, emit the same triple once more after 16 s so the tracker is evaluated again
        // with a later clock value.
        combine(enabledFlow, micUsersFlow, recordingFlow) { enabled, micUsers, recording -> Triple(enabled, micUsers, recording) }
            .transformLatest { triple ->
                emit(triple)
                // transformLatest cancels this pending delay whenever a new triple arrives, so
                // only the latest state gets re-emitted.
                if (triple.first && triple.third) {
                    delay(16_000)
                    emit(triple)
                }
            }
            .collect { (enabled, micUsers, recording) ->
                if (!enabled) {
                    // Going inactive replaces the tracker, so the next activation starts from a
                    // fresh state.
                    viewModel.micActivity = MicActivityTracker()
                    viewModel.uiState.update { it.copy(call = null) }
                    return@collect
                }
                // The tracker is updated on every emission, including the delayed duplicate, using
                // the current clock.
                val candidate = viewModel.micActivity.update(
                    micUsers = micUsers,
                    micLive = recording,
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
