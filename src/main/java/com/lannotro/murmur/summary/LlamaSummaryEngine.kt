/*
 * Ties the summary features to local model files and a server process that lives for one summary.
 * Downloads go through a mutex and update one progress flow per tier. Each summary starts a
 * LlamaServer on the chosen tier's file, runs MeetingSummarizer against it and closes the server.
 * The current tier is read from the settings flow on each call and falls back to the recommended
 * tier.
 */
package com.lannotro.murmur.summary

import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.settings.Settings
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The [SummaryEngine] over local models: their files in [downloader]'s folder, and for each summary
 * a [LlamaServer] started from [executable] and stopped when the summary is done. The tier in use
 * is the one [Settings.summaryModel] names, else [recommended] for [memoryMb] of memory.
 */
class LlamaSummaryEngine(
    private val executable: File,
    private val downloader: ModelDownloader,
    private val settings: StateFlow<Settings>,
    memoryMb: Long,
    private val clock: () -> Long = System::currentTimeMillis,
) : SummaryEngine {
    /** No GPU is detected, so tiers are fitted on the CPU path. */
    override val recommended: ModelTier? = ModelTier.largestFitting(memoryMb, gpu = false)

    /**
     * One flow per tier, created once, so collectors keep receiving values across repeated
     * downloads. All start at 0.
     */
    private val progress = ModelTier.entries.associateWith { MutableStateFlow(0f) }

    /** One download at a time, so two callers never write the same part file. */
    private val downloads = Mutex()

    /**
     * An unset or unknown id makes byId return null, so the recommended tier is used; that may be
     * null too when no tier fits.
     */
    override fun currentModel(): ModelTier? = ModelTier.byId(settings.value.summaryModel) ?: recommended

    override fun isDownloaded(tier: ModelTier): Boolean = downloader.isDownloaded(tier)

    /** From 0 when [downloadModel] starts to 1 when the file is in place. */
    override fun downloadProgress(tier: ModelTier): Flow<Float> = progress.getValue(tier)

    /**
     * Progress is reset to 0 before collecting, so a repeated download starts from zero. A second
     * caller waits for the lock.
     */
    override suspend fun downloadModel(tier: ModelTier) = downloads.withLock {
        progress.getValue(tier).value = 0f
        downloader.downloadModel(tier).collect { progress.getValue(tier).value = it }
    }

    override fun deleteModel(tier: ModelTier) = downloader.delete(tier)

    /** Throws [IOException] when the meeting has no transcript line to summarise. */
    override suspend fun summarize(
        meeting: Meeting,
        tier: ModelTier,
        onProgress: (Float) -> Unit,
    ): AiSummary = withContext(Dispatchers.IO) {
        // use stops the server even when summarising throws. Starting the process and waiting on
        // it block, so this runs on the IO dispatcher.
        LlamaServer(executable, downloader.fileFor(tier)).use { server ->
            server.startServer()
            // A null result, when the meeting has no transcript lines, leads to the IOException
            // below once the server has been closed.
            MeetingSummarizer(server).summarize(meeting, tier.id, clock(), onProgress)
        }
    } ?: throw IOException("The meeting has no transcript lines to summarise.")
}
