package app.ui

import java.io.File

/** The on-device batch recognizer, over the models in [models]. */
class Transcriber(private val models: ModelStore) {
    /**
     * Transcribes [source] with [model]. [channel] picks one channel (0 = microphone, 1 = system
     * audio; null mixes them all), a null [language] is detected, and no line spans one of the
     * [speakerBoundaries] (ms). Progress goes from 0 to 1 through [onProgress].
     */
    suspend fun transcribe(
        source: File,
        model: ModelInfo,
        onProgress: (Float) -> Unit,
        channel: Int? = null,
        language: String? = null,
        speakerBoundaries: List<Long> = emptyList(),
    ): TranscribeOutput = throw NotImplementedError("[speech] transcription of ${source.name}")
}
