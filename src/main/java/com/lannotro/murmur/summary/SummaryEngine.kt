package com.lannotro.murmur.summary

import com.lannotro.murmur.meeting.Meeting
import kotlinx.coroutines.flow.Flow

/**
 * Produces a meeting summary with a local model.
 */
interface SummaryEngine {
    /** The model tier currently in use, if any. */
    fun currentModel(): ModelTier?

    /** The largest tier this machine's memory fits, if any. */
    val recommended: ModelTier?

    fun isDownloaded(tier: ModelTier): Boolean

    /**
     * Progress is reported per tier as a Float; this interface fixes neither its range nor when
     * the flow completes.
     */
    fun downloadProgress(tier: ModelTier): Flow<Float>

    suspend fun downloadModel(tier: ModelTier)

    /** Removes [tier]'s model file, and any part of it, from the disk. */
    fun deleteModel(tier: ModelTier)

    /**
     * Summarizes [meeting] with [tier], reporting progress through [onProgress].
     */
    suspend fun summarize(
        meeting: Meeting,
        tier: ModelTier,
        onProgress: (Float) -> Unit = {},
    ): AiSummary
}
