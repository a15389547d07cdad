package app.ui

import com.lannotro.murmur.summary.ModelTier

/**
 * Which local summary models are recommended, selected, installed, downloading or failed.
 */
data class SummaryModelsState(
    val recommended: ModelTier?,
    val selected: ModelTier?,
    val installed: Set<ModelTier>,
    val downloading: Map<ModelTier, Float>,
    val failed: Map<ModelTier, String>,
)
