package app.ui

import java.io.File

/** Speaker separation: who spoke when, with one voice embedding per speaker. */
class Diarizer(private val models: ModelStore) {
    /** Whether the speaker separation and voice embedding models are both installed. */
    fun isReady(): Boolean =
        models.isInstalled(ModelCatalog.speakerModel()) && models.isInstalled(ModelCatalog.embedding())

    /** Separates the speakers in [source], in one channel only when [onlyChannel] is set. */
    fun diarize(source: File, onlyChannel: Int?, onProgress: (Float) -> Unit): Result =
        throw NotImplementedError("[speech] speaker separation of ${source.name}")

    /** The [segments] in time order and each speaker's embedding, keyed by speaker. */
    class Result(
        val segments: List<Segment>,
        val embeddings: Map<Int, FloatArray>,
    )

    /** One stretch of speech, [start] to [end] in ms, by [speaker]. */
    data class Segment(
        val start: Long,
        val end: Long,
        val speaker: Int,
    )
}
