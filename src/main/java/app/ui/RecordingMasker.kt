package app.ui

import com.lannotro.murmur.meeting.EchoGate
import java.io.File
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.sqrt

/**
 * Echo-masks a recorded stereo WAV (mic on the left, system audio on the
 * right), writing the gated mic channel to a new file. The original is never
 * modified.
 *
 * Per-chunk RMS levels of both channels are handed to [EchoGate.gate], and the
 * chunks it flags are written out as silence.
 */
object RecordingMasker {

  /**
   * Masks [input] (a stereo recording — mic L / system R) into [output] (a
   * new mono 16 kHz WAV holding only the gated left channel). Returns the
   * number of masked chunks. Throws on I/O failure or an unexpected WAV format.
   */
  fun maskRecording(input: File, output: File): Int {
    // The gate needs every chunk's level before any output, so the file is read twice: once for
    // levels, once for writing.
    val (micLevels, systemLevels) = computeLevels(input)
    val gated = EchoGate.gate(micLevels, systemLevels)
    // Write only the gated left (mic) channel, mono.
    WavWriter(output, channels = 1, sampleRate = 16_000).use { wav ->
      input.openRecording().use { stream ->
        val inBuf = ByteArray(1_280) // 320 stereo frames
        val outBuf = ByteArray(640) // 320 mono frames
        var chunk = 0
        while (true) {
          val n = stream.readNBytes(inBuf, 0, inBuf.size)
          if (n <= 0) break
          // A trailing partial frame (n not divisible by 4) is dropped.
          val frames = n / 4
          // Chunks here are read in the same 1,280-byte steps as in computeLevels, so `chunk`
          // indexes the matching gate flag; any chunk past the end of `gated` is written unmuted.
          val muted = chunk < gated.size && gated[chunk]
          for (i in 0 until frames) {
            outBuf[2 * i] = if (muted) 0 else inBuf[4 * i] // +0..1: LEFT lo,hi
            outBuf[2 * i + 1] = if (muted) 0 else inBuf[4 * i + 1]
          }
          wav.writeSamples(outBuf, 0, frames * 2)
          chunk++
          if (n < inBuf.size) break
        }
      }
    }
    // This counts flagged chunks, not chunks written.
    return gated.count { it }
  }

  /**
   * Per-chunk RMS of the mic (L) and system (R) channels, walked over the
   * raw int16-le interleaved stereo bytes.
   */
  private fun computeLevels(file: File): Pair<FloatArray, FloatArray> {
    val mic = ArrayList<Float>()
    val sys = ArrayList<Float>()
    file.openRecording().use { stream ->
      val buf = ByteArray(1_280) // 320 stereo frames = 20 ms at 16 kHz
      while (true) {
        val n = stream.readNBytes(buf, 0, buf.size)
        if (n <= 0) break
        val frames = n / 4
        var sumL = 0.0
        var sumR = 0.0
        for (i in 0 until frames) {
          val l = buf.readSample(4 * i + 0)
          val r = buf.readSample(4 * i + 2)
          sumL += l * l
          sumR += r * r
        }
        mic.add(sqrt(sumL / frames).toFloat())
        sys.add(sqrt(sumR / frames).toFloat())
        if (n < buf.size) break
      }
    }
    return mic.toFloatArray() to sys.toFloatArray()
  }

  /**
   * Opens a stereo 16 kHz 16-bit little-endian PCM WAV for frame streaming,
   * failing if the format differs.
   */
  private fun File.openRecording(): AudioInputStream {
    val stream = AudioSystem.getAudioInputStream(this)
    val fmt = stream.format
    require(
      fmt.channels == 2 &&
        fmt.sampleSizeInBits == 16 &&
        fmt.sampleRate == 16_000f &&
        !fmt.isBigEndian,
    ) { stream.close(); "not a Murmur recording (need 2-channel 16-bit 16 kHz PCM): $fmt" }
    return stream
  }

  /** Reads one little-endian int16 PCM sample at byte offset [i]. */
  private fun ByteArray.readSample(i: Int): Double {
    val lo = this[i].toInt() and 0xff
    val hi = this[i + 1].toInt()
    // Masking `lo` stops sign extension; `hi` keeps the sign. Example: bytes 0x00, 0x80 give
    // -32768, so -1.0, and the range is [-1, 1).
    return ((hi shl 8) or lo).toShort().toDouble() / 32768.0
  }
}
