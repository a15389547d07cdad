/*
 * Batch speech recognition of a whole audio file, plus the sample helpers it uses. transcribe
 * reads the file into 16 kHz samples, finds the stretches of speech with speechStretches, cuts
 * them at speaker boundaries, and then recognizes each piece with a margin of silence around it,
 * reporting progress after each one. load ties the optional engine to the installed model and
 * throws when either is missing, so every recognition path fails the same way. readSamples decodes
 * 16-bit little-endian PCM itself and converts any other format to a temporary WAV first.
 */
package app.ui

import java.io.File
import java.io.IOException
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.UnsupportedAudioFileException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The on-device batch recognizer, over the models in [models] and the [speech] engine (null: none here). */
class Transcriber(private val models: ModelStore, private val speech: SpeechEngine?) {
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
    ): TranscribeOutput = withContext(Dispatchers.IO) {
        val engine = load(model)
        val samples = readSamples(source, channel)
        // Each stretch of speech becomes a line, cut where the speaker changes.
        val pieces = speechStretches(engine, samples).flatMap { stretch ->
            val cuts = speakerBoundaries.filter { it > stretch.first && it < stretch.last }
            (listOf(stretch.first) + cuts).zip(cuts + stretch.last) { from, to -> from..to }
        }
        // A given language stays fixed. Otherwise the first language the engine detects is kept
        // for the whole output.
        var heardLanguage = language
        val lines = pieces.mapIndexedNotNull { index, piece ->
            // A little of the silence around a piece goes with it, so its first and last words are whole.
            val heard = engine.recognize(samples.sliceMs(piece.first - PAD_MS, piece.last + PAD_MS), models.folderOf(model), language)
            // Progress is the share of pieces done, so three pieces report 1/3, 2/3 and 1. With no
            // pieces, only the final 1 is sent.
            onProgress((index + 1f) / pieces.size)
            heardLanguage = heardLanguage ?: heard.language
            val text = heard.lines.joinToString(" ") { it.text }
            if (text.isBlank()) null else RawUtterance(piece.first, piece.last, text)
        }
        onProgress(1f)
        // The duration is the sample count divided by 16 samples per ms: 480000 samples make 30000
        // ms.
        TranscribeOutput(lines, heardLanguage, samples.size / SAMPLES_PER_MS.toLong())
    }

    /** The engine to run [model] on; throws when there is none or the model is not installed. */
    internal fun load(model: ModelInfo): SpeechEngine {
        // The engine loads the model from its folder: one that is not installed cannot be loaded.
        if (speech == null || !models.isInstalled(model)) error("The speech model could not be loaded.")
        return speech
    }

    /** Whether the 20 ms [frame] holds speech. */
    internal fun isSpeech(frame: FloatArray): Boolean = speech?.isSpeech(frame) ?: false

    /** The words said in [samples] with [model], one line per word. */
    internal fun recognize(samples: FloatArray, model: ModelInfo, language: String?): TranscribeOutput =
        load(model).recognize(samples, models.folderOf(model), language)
}

/** 16 kHz: samples in a millisecond, and in the 20 ms frames the engine judges. */
internal const val SAMPLES_PER_MS = 16
internal const val FRAME = 320

/** Silence kept around a piece of speech that is recognized, in ms. */
private const val PAD_MS = 200L

/**
 * The stretches of speech in [samples] as ms ranges, from [engine]'s 20 ms frames: pauses under
 * 300 ms stay inside a stretch, and stretches under 200 ms are left out.
 */
internal fun speechStretches(engine: SpeechEngine, samples: FloatArray): List<LongRange> {
    val stretches = mutableListOf<LongRange>()
    var first = -1
    var last = -1
    // A stretch is kept only if it spans at least 10 frames, which is 200 ms. Frames first through
    // last map to ms first·20 to (last+1)·20.
    val close = { if (last - first + 1 >= 10) stretches += first * 20L..(last + 1) * 20L }
    // A partial frame at the end of the samples is never judged.
    for (frame in 0 until samples.size / FRAME) {
        if (!engine.isSpeech(samples.copyOfRange(frame * FRAME, (frame + 1) * FRAME))) continue
        // A gap of more than 15 frames since the last speech frame closes the stretch. With speech
        // in frames 0–9 and then 30, the gap 30 − 9 = 21 closes 0..200 ms, and a new stretch
        // starts at frame 30.
        if (first >= 0 && frame - last > 15) {
            close()
            first = -1
        }
        if (first < 0) first = frame
        last = frame
    }
    // A stretch still open when the samples run out is closed as well.
    if (first >= 0) close()
    return stretches
}

/** The samples from [fromMs] to [toMs], cut to the ends. */
internal fun FloatArray.sliceMs(fromMs: Long, toMs: Long): FloatArray =
    copyOfRange((fromMs * SAMPLES_PER_MS).coerceIn(0L, size.toLong()).toInt(), (toMs * SAMPLES_PER_MS).coerceIn(0L, size.toLong()).toInt())

/**
 * The samples of [source]'s [channel] (null mixes all channels). A file that is not a 16-bit
 * 16 kHz WAV is converted through [AudioImporter] into a temporary WAV first.
 */
internal fun readSamples(source: File, channel: Int?): FloatArray {
    // Only a file that isPlainWav rejects is converted. The temporary copy is deleted in finally,
    // even when decoding throws.
    val wav = if (isPlainWav(source)) source else File.createTempFile("murmur-", ".wav").also { AudioImporter.convert(source, it) }
    try {
        return AudioSystem.getAudioInputStream(wav).use { stream ->
            val channels = stream.format.channels
            val bytes = stream.readAllBytes()
            // Sample i is two bytes, low byte first, read as a signed short and scaled by 1/32768.
            // The bytes 0x00, 0x40 give 16384, which is 0.5.
            val at = { i: Int -> ((bytes[2 * i + 1].toInt() shl 8) or (bytes[2 * i].toInt() and 0xff)).toShort() / 32768f }
            // Frames are interleaved: frame f of channel c sits at sample f·channels + c, and the
            // frame count is bytes / (2·channels).
            FloatArray(bytes.size / (2 * channels)) { frame ->
                if (channel != null) {
                    at(frame * channels + channel)
                } else {
                    var sum = 0f
                    for (c in 0 until channels) sum += at(frame * channels + c)
                    // With no channel chosen, the channels are averaged, which keeps the result
                    // between −1 and 1.
                    sum / channels
                }
            }
        }
    } finally {
        if (wav != source) wav.delete()
    }
}

private fun isPlainWav(file: File): Boolean = try {
    val format = AudioSystem.getAudioFileFormat(file).format
    // The channel count is not checked, so a plain WAV with several channels is read directly and
    // its channels can still be picked.
    format.encoding == AudioFormat.Encoding.PCM_SIGNED && format.sampleSizeInBits == 16 &&
        format.sampleRate == 16_000f && !format.isBigEndian
} catch (_: UnsupportedAudioFileException) {
    false
} catch (_: IOException) {
    false
}
