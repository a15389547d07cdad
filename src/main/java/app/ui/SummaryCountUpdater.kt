/*
 * Downloads the model for the given tier, then raises the summary flow's revision so observers get
 * a new state.
 */
package app.ui

import com.lannotro.murmur.summary.ModelTier
import com.lannotro.murmur.summary.SummaryEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class SummaryCountUpdater(
    private val summaryEngine: SummaryEngine,
    private val tier: ModelTier,
    private val viewModel: MeetingViewModel,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        summaryEngine.downloadModel(tier)
        // Reached only after downloadModel returns; if it throws, the revision stays unchanged.
        viewModel.summaryFlow.update { st -> st.copy(revision = st.revision + 1) }
    }
}
