package app.ui

import com.lannotro.murmur.summary.ModelTier

// State of the AI summary feature.
data class AiSummaryUi(
    val tier: ModelTier?,
    val installed: Boolean,
    val run: SummaryRun?,
    val error: String?,
)
