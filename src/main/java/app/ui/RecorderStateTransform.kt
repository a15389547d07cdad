package app.ui

import com.lannotro.murmur.meeting.MeetingRecorder.RecorderState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

/**
 * Per-[RecorderState] flow assembly for the live-utterances pipeline.
 */
internal object RecorderStateTransform {
    suspend fun FlowCollector<LiveUi>.transformState(state: RecorderState) {
        // emitAll suspends until both lanes complete; transformLatest in the launcher cancels it
        // when the next state arrives.
        when (state) {
            // While running, both transcript lanes are merged into one LiveUi stream.
            is RecorderState.Running ->
                emitAll(
                    combine(
                        state.live.utterances,
                        state.live.pending,
                        LiveUtterancesCombiner::invoke
                    )
                )

            // Starting reports live as available with no utterances yet; Unavailable below reports
            // it as not available.
            RecorderState.Starting -> emit(LiveUi(true, emptyList(), emptyList()))

            RecorderState.Unavailable -> emit(LiveUi(false, emptyList(), emptyList()))
        }
    }
}
