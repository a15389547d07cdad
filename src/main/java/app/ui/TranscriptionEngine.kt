package app.ui

import com.lannotro.murmur.meeting.MeetingTranscript
import com.lannotro.murmur.meeting.RecordedSources
import kotlinx.coroutines.flow.Flow

/**
 * The on-device transcription contract; the UI depends only on this.
 *
 * - [transcribe] is batch: the whole file in, a [MeetingTranscript] out.
 * - Progress is reported through `onProgress` (0→1).
 */
interface TranscriptionEngine {
    /** The models this engine can transcribe with. */
    val models: List<ModelOption>

    /** Stable id for this engine implementation. */
    val engineId: String

    /** Whether [modelId] is already on the device. */
    fun isInstalled(modelId: String): Boolean

    /** The recommended model, if any; defaults to null. */
    val recommendedModel: ModelOption? get() = null

    /** The fallback model, if any; defaults to null. */
    val fallbackModel: ModelOption? get() = null

    /** Download progress for [modelId]. */
    fun observeDownload(modelId: String): Flow<Float?>

    /** Download [modelId]. Progress in [observeDownload]. */
    suspend fun download(modelId: String)

    /** Run the engine's batch over a completed recording → a transcript. */
    suspend fun transcribe(
        path: String,
        onProgress: (Float) -> Unit,
    ): MeetingTranscript

    /** Run the engine's batch over a completed recording and its recorded [sources]. */
    suspend fun transcribe(
        path: String,
        sources: RecordedSources,
        onProgress: (Float) -> Unit,
    ): MeetingTranscript

    /** Opens a live session; defaults to null (no live session). */
    suspend fun openSession(): TranscriptionSession? = null
}
