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
    val modelChoices: List<ModelOption>

    /** Id of the model used when none is chosen. */
    val defaultModelId: String

    /** Whether [modelId] is already on the device. */
    fun isModelInstalled(modelId: String): Boolean

    /** The English caption model for word-by-word live preview. */
    val livePreviewModel: ModelOption

    /** The speaker separation model. */
    val speakerModelOption: ModelOption

    /** Download progress for [modelId]. */
    fun downloadProgress(modelId: String): Flow<Float>

    /** Download [modelId]. Progress in [downloadProgress]. */
    suspend fun downloadModels(modelId: String)

    /** Run the engine's batch over a completed recording → a transcript. */
    suspend fun transcribe(
        path: String,
        onProgress: (Float) -> Unit,
    ): MeetingTranscript

    /** Run the engine's batch over a completed recording and its recorded [sources]. */
    suspend fun transcribeMeeting(
        path: String,
        sources: RecordedSources,
        onProgress: (Float) -> Unit,
    ): MeetingTranscript

    /** Opens a live preview session; null when preview is off or its model is not installed. */
    suspend fun openLivePreview(): TranscriptionSession?
}
