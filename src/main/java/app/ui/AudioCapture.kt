/*
 * Records 16 kHz audio by running an external helper process and reading its standard output as
 * interleaved two-channel 16-bit frames. The frames are written to a WAV file, and running levels
 * and elapsed time are published through a state flow. A second thread parses JSON event lines
 * from the helper's standard error into the same state. Both threads start as soon as a session is
 * built. awaitResult stops the helper, waits for both threads, closes the writer and caches one
 * CaptureResult that later calls return unchanged.
 */
package app.ui

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AudioCapture(
    private val helper: File,
    private val extraArgs: List<String>,
) : Capturer {

    override fun start(path: String, listener: AudioListener?): CaptureSource {
        // Fails fast with a CaptureException when the helper is not executable, before any process
        // or output file is touched.
        if (!helper.canExecute()) {
            throw CaptureException("capture helper missing at ${helper.path}")
        }
        val process = try {
            // The helper is always asked for a 16000 sample rate, which all the millisecond math
            // below assumes; extraArgs come after it.
            ProcessBuilder(listOf(helper.absolutePath, "--sample-rate", "16000") + extraArgs)
                .start()
        } catch (e: IOException) {
            throw CaptureException("capture helper could not start: ${e.message}")
        }
        return ProcessSession(process, File(path), listener)
    }

    /**
     * Delegates to WavWriter with the same arguments the session writer gets, and returns whatever
     * that call yields, including null.
     */
    override fun durationOf(path: String): Long? = WavWriter.repairHeader(File(path), 2, 16000)

    private class ProcessSession(
        private val process: Process,
        private val audioFile: File,
        private val listener: AudioListener?,
    ) : CaptureSource {

        override val state = MutableStateFlow(CaptureStatus())

        // Declared before the threads because properties initialize in order, and readAudio writes
        // to this at once.
        private val writer = WavWriter(audioFile, 2, 16000)

        @Volatile private var sampleCount = 0L
        @Volatile private var stopRequested = false
        private var result: CaptureResult? = null

        // Both threads start during construction, and as daemons they do not keep the JVM alive.
        private val audioThread = thread(name = "murmur-capture-audio", isDaemon = true) { readAudio(process.inputStream) }
        private val eventThread = thread(name = "murmur-capture-events", isDaemon = true) { readEvents(process.errorStream) }

        private fun readAudio(stream: InputStream) {
            // Each frame holds two interleaved 16-bit samples: mic, then system.
            val frame = 4
            // 1280 bytes is 320 whole frames, or 20 ms at 16000 frames per second; the 1600-frame
            // level window is 100 ms, about every fifth full read.
            val buffer = ByteArray(1280)
            var micSum = 0.0
            var sysSum = 0.0
            var levelCount = 0
            val levelWindow = 1600
            try {
                do {
                    // readNBytes blocks until the buffer is full or the stream ends, so a short
                    // read means end of stream and also fails the loop condition.
                    val read = stream.readNBytes(buffer, 0, buffer.size)
                    if (read <= 0) break
                    // Only a final short read can hold a partial frame, since 1280 divides by 4;
                    // for example, 1283 bytes keeps 1280 and drops 3.
                    val whole = read - (read % frame)
                    writer.writeSamples(buffer, 0, whole)
                    val frames = whole / frame
                    val mic = FloatArray(frames)
                    val sys = FloatArray(frames)
                    for (f in 0 until frames) {
                        val mc = buffer.readSample(f * frame)
                        val sc = buffer.readSample(f * frame + 2)
                        mic[f] = mc.toFloat()
                        sys[f] = sc.toFloat()
                        micSum += mc * mc
                        sysSum += sc * sc
                    }
                    // A throwing listener is ignored so it cannot stop recording.
                    listener?.let { runCatching { it.onAudio(mic, sys) } }
                    sampleCount += whole / frame
                    levelCount += whole / frame
                    if (levelCount >= levelWindow) {
                        // The mean square covers the whole window, which can pass 1600 frames by
                        // part of a read.
                        val micLevel = (micSum / levelCount).toLevel()
                        val sysLevel = (sysSum / levelCount).toLevel()
                        val elapsed = sampleCount * 1000 / 16000
                        state.update { it.copy(elapsedMs = elapsed, micLevel = micLevel, systemLevel = sysLevel) }
                        micSum = 0.0
                        sysSum = 0.0
                        levelCount = 0
                    }
                } while (read >= buffer.size)
            } catch (e: IOException) {
                // A failed write, e.g. a full disk, ends the capture with its error.
                state.update { it.copy(error = "the audio could not be saved: ${e.message}") }
            }
            // Runs after end of stream or a write error, leaving the final elapsed time and zeroed
            // meters.
            state.update { it.copy(elapsedMs = sampleCount * 1000 / 16000, micLevel = 0f, systemLevel = 0f) }
        }

        private fun readEvents(stream: InputStream) {
            stream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    val obj = parseObject(line) ?: return@forEach
                    val event = obj.string("event") ?: return@forEach
                    when (event) {
                        "ready" -> state.update {
                            it.copy(
                                started = true,
                                micLive = obj.bool("mic") == true,
                                systemLive = obj.bool("system") == true,
                            )
                        }
                        "warning" -> obj.string("message")?.let { message ->
                            state.update { it.copy(warnings = it.warnings + message) }
                        }
                        "error" -> {
                            // Falls back from message, to code, to a fixed text.
                            val message = obj.string("message") ?: obj.string("code") ?: "capture failed"
                            state.update { it.copy(error = message) }
                        }
                        "ended" -> state.update { it.copy(ended = true) }
                    }
                }
            }
            // If stderr closes without a stop request, the helper exited on its own, so the
            // capture is marked ended even without an ended event.
            if (!stopRequested) state.update { it.copy(ended = true) }
        }

        override suspend fun awaitResult(): CaptureResult = withContext(Dispatchers.IO) {
            // The lock makes repeated or concurrent calls share one shutdown, and later callers
            // get the cached result.
            synchronized(this@ProcessSession) {
                result?.let { return@withContext it }
                stopRequested = true
                // Closing stdin signals the helper to stop. It then gets 5 s to exit, then 2 s
                // after destroy, then a forced kill.
                runCatching { process.outputStream.close() }
                if (!process.waitFor(5, TimeUnit.SECONDS)) {
                    process.destroy()
                    if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly()
                }
                // The joins are bounded so a stuck reader cannot hang shutdown. The writer closes
                // after them so the last audio write normally lands first.
                audioThread.join(5000)
                eventThread.join(5000)
                writer.close()
                val finalState = state.value
                CaptureResult(
                    audioPath = audioFile.absolutePath,
                    durationMs = sampleCount * 1000 / 16000,
                    micLive = finalState.micLive,
                    systemLive = finalState.systemLive,
                    warnings = finalState.warnings,
                    error = finalState.error,
                ).also { result = it }
            }
        }
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        private fun parseObject(line: String): JsonObject? {
            if (!line.startsWith("{")) return null
            return runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull()
        }

        private fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.content

        private fun JsonObject.bool(key: String): Boolean? = this[key]?.jsonPrimitive?.booleanOrNull

        // Little-endian signed 16-bit sample scaled to [-1, 1).
        private fun ByteArray.readSample(index: Int): Double {
            val lo = this[index].toInt() and 0xFF
            val hi = this[index + 1].toInt() shl 8
            // For example, bytes 0x00, 0x80 give -32768, which is -1.0; toShort drops the sign
            // bits that shl 8 carried in.
            return ((hi or lo).toShort()) / 32768.0
        }

        // Maps a mean square to 0..1 over a 60 dB range.
        fun Double.toLevel(): Float {
            if (this <= 0.0) return 0f
            // For example, a mean square of 0.01 is RMS 0.1, or -20 dB, giving a level of 40/60 ≈
            // 0.67. Anything at or below -60 dB maps to 0, and anything at or above 0 dB maps to
            // 1.
            return ((log10(sqrt(this)) * 20 + 60) / 60).toFloat().coerceIn(0f, 1f)
        }
    }
}
