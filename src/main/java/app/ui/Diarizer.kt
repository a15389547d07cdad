/*
 * Assigns speaker numbers to speech in one greedy pass by comparing voice embeddings. diarize
 * reads the samples, lets the engine find the stretches of speech and cuts them into pieces no
 * longer than PIECE_MS. It then embeds each piece and matches it by cosine similarity against
 * running per-speaker sums. isReady tells callers whether both models are installed, while diarize
 * only needs the engine to exist. Speaker numbers count up from 0 in the order speakers first
 * appear.
 */
package app.ui

import com.lannotro.murmur.meeting.cosineSimilarity
import java.io.File
import kotlin.math.sqrt

/** Speaker separation: who spoke when, with one voice embedding per speaker, by the [speech] engine. */
class Diarizer(private val models: ModelStore, private val speech: SpeechEngine?) {
    /** Whether the speaker separation and voice embedding models are both installed. */
    fun isReady(): Boolean =
        speech != null && models.isInstalled(ModelCatalog.speakerModel()) && models.isInstalled(ModelCatalog.embedding())

    /**
     * Separates the speakers in [source], in one channel only when [onlyChannel] is set: each
     * stretch of speech, in pieces of at most 3 s, joins the speaker whose voice it is closest to,
     * or is a new speaker when none is close enough.
     */
    fun diarize(source: File, onlyChannel: Int?, onProgress: (Float) -> Unit): Result {
        // Without an engine this throws IllegalStateException with that message.
        val engine = speech ?: error("The speech model could not be loaded.")
        val samples = readSamples(source, onlyChannel)
        val pieces = speechStretches(engine, samples).flatMap { stretch ->
            val length = stretch.last - stretch.first
            // Ceiling division: a 7000 ms stretch gives 3 pieces, cut at about 2333 and 4666 ms,
            // so neighbours share a boundary; a stretch of zero length gives none.
            val count = (length + PIECE_MS - 1) / PIECE_MS
            (0 until count).map { stretch.first + length * it / count..stretch.first + length * (it + 1) / count }
        }
        val sums = mutableListOf<FloatArray>()
        val segments = pieces.mapIndexed { index, piece ->
            val voice = engine.embed(samples.sliceMs(piece.first, piece.last))
            // Cosine ignores length, so comparing against a sum of unit vectors compares against
            // the speaker's average direction.
            val similarity = sums.map { cosineSimilarity(it.asList(), voice.asList()) }
            // The best-scoring speaker is taken only at 0.75 or above; otherwise a new speaker
            // number, equal to the current count, gets a zero sum. The first piece always starts
            // speaker 0, and ties go to the lower number.
            val speaker = similarity.indices.maxByOrNull { similarity[it] }?.takeIf { similarity[it] >= SAME_VOICE }
                ?: sums.size.also { sums += FloatArray(voice.size) }
            // A speaker's voice is the sum of its pieces' unit vectors, so each piece counts the same.
            val norm = sqrt(voice.sumOf { it.toDouble() * it }).toFloat().takeIf { it > 0f } ?: 1f
            for (i in voice.indices) sums[speaker][i] += voice[i] / norm
            // Reported after each piece, rising from 1/n to 1 for n pieces.
            onProgress((index + 1f) / pieces.size)
            Segment(piece.first, piece.last, speaker)
        }
        // The sums are returned as they stand, not rescaled to unit length.
        return Result(segments, sums.withIndex().associate { (speaker, sum) -> speaker to sum })
    }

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

    private companion object {
        /** The longest piece of speech given one voice, in ms. */
        private const val PIECE_MS = 3_000L

        /** The cosine at which a piece counts as a known speaker's voice. */
        private const val SAME_VOICE = 0.75f
    }
}
