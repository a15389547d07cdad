// Stands in for the on-device speech engine (speech detection, recognition and voice embeddings),
// whose libraries and models are not served here. Recognition hands on to Debian's
// pocketsphinx_continuous with the pocketsphinx-en-us model, English only, whatever model folder
// is asked for; speech is told from silence by each frame's energy; a voice is described by the
// shape of its spectrum and the spread of its pitch.
package app.ui

import com.lannotro.murmur.meeting.EchoGate
import java.io.File
import java.io.IOException
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

/** The stand-in speech engine over the pocketsphinx_continuous [program]. */
class PocketsphinxSpeech(private val program: File) : SpeechEngine {
    override fun isSpeech(frame: FloatArray): Boolean = EchoGate.rms(frame) >= 0.005f

    override fun recognize(samples: FloatArray, model: File, language: String?): TranscribeOutput {
        val wav = File.createTempFile("murmur-speech-", ".wav")
        try {
            WavWriter(wav, channels = 1, sampleRate = 16_000).use { out ->
                val bytes = ByteArray(samples.size * 2)
                samples.forEachIndexed { i, sample ->
                    val value = (sample.coerceIn(-1f, 1f) * 32767).toInt()
                    bytes[2 * i] = value.toByte()
                    bytes[2 * i + 1] = (value shr 8).toByte()
                }
                out.writeSamples(bytes, 0, bytes.size)
            }
            val process = ProcessBuilder(program.path, "-infile", wav.path, "-time", "yes", "-logfn", "/dev/null")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // After each hypothesis come its words, one a line: word, start and end in seconds, probability.
            val words = process.inputStream.bufferedReader().readLines().mapNotNull { line ->
                val parts = line.trim().split(' ')
                val times = parts.drop(1).mapNotNull { it.toDoubleOrNull() }
                val word = parts[0].substringBefore('(')
                if (parts.size != 4 || times.size != 3 || word.startsWith('<') || word.startsWith('[') || word.startsWith('+')) {
                    null
                } else {
                    RawUtterance((times[0] * 1000).toLong(), (times[1] * 1000).toLong(), word)
                }
            }
            if (process.waitFor() != 0) throw IOException("pocketsphinx could not recognize the audio")
            return TranscribeOutput(words, "en", samples.size / SAMPLES_PER_MS.toLong())
        } finally {
            wav.delete()
        }
    }

    /**
     * The mean log spectrum of the loud 64 ms frames in 24 bands from 80 Hz to 5 kHz, less its
     * tilt, then the share of those frames in each of 12 pitch bands from 60 to 400 Hz, less its
     * mean; each half of unit length.
     */
    override fun embed(samples: FloatArray): FloatArray {
        val bands = DoubleArray(24)
        val pitches = DoubleArray(12)
        val frames = (0..samples.size - 1024 step 512).map { samples.copyOfRange(it, it + 1024) }
        val loud = (frames.maxOfOrNull { EchoGate.rms(it) } ?: 0f) * 0.1f
        for (frame in frames) {
            if (EchoGate.rms(frame) < loud || loud == 0f) continue
            val power = power(frame)
            for (band in bands.indices) {
                val bins = (bandEdge(band) / 15.625).toInt() + 1..(bandEdge(band + 1) / 15.625).toInt()
                bands[band] += ln(bins.sumOf { power[it] } / maxOf(1, bins.count()) + 1e-10)
            }
            // The pitch is the lag, from 2.5 to 16.6 ms, at which the frame best matches itself.
            val energy = frame.sumOf { it.toDouble() * it }
            val matches = (40..266).associateWith { lag -> (0 until 1024 - lag).sumOf { frame[it].toDouble() * frame[it + lag] } }
            val (lag, match) = matches.maxBy { it.value }
            val pitchBand = (ln(16_000.0 / lag / 60) / ln(400.0 / 60) * 12).toInt()
            if (match > 0.3 * energy && pitchBand in pitches.indices) pitches[pitchBand]++
        }
        val tilt = bands.indices.sumOf { (it - 11.5) * bands[it] } / bands.indices.sumOf { (it - 11.5) * (it - 11.5) }
        val mean = bands.average()
        val shape = DoubleArray(24) { bands[it] - mean - tilt * (it - 11.5) }
        val voiced = pitches.sum().coerceAtLeast(1.0)
        val spread = DoubleArray(12) { pitches[it] / voiced - pitches.sum() / voiced / 12 }
        return (unit(shape) + unit(spread)).map { it.toFloat() }.toFloatArray()
    }

    private fun bandEdge(band: Int) = 80.0 * Math.pow(5000.0 / 80, band / 24.0)

    private fun unit(values: DoubleArray): DoubleArray {
        val length = sqrt(values.sumOf { it * it })
        return if (length == 0.0) values else DoubleArray(values.size) { values[it] / length }
    }

    /** The power spectrum of the Hann-windowed [frame], whose size is a power of two, by a radix-2 FFT. */
    private fun power(frame: FloatArray): DoubleArray {
        val n = frame.size
        val re = DoubleArray(n) { frame[it] * (0.5 - 0.5 * cos(2 * PI * it / (n - 1))) }
        val im = DoubleArray(n)
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                re[i] = re[j].also { re[j] = re[i] }
            }
        }
        var length = 2
        while (length <= n) {
            for (i in 0 until n step length) {
                for (k in 0 until length / 2) {
                    val wr = cos(-2 * PI * k / length)
                    val wi = sin(-2 * PI * k / length)
                    val a = i + k
                    val b = a + length / 2
                    val tr = re[b] * wr - im[b] * wi
                    val ti = re[b] * wi + im[b] * wr
                    re[b] = re[a] - tr
                    im[b] = im[a] - ti
                    re[a] += tr
                    im[a] += ti
                }
            }
            length = length shl 1
        }
        return DoubleArray(n / 2 + 1) { re[it] * re[it] + im[it] * im[it] }
    }
}
