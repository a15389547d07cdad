package app.ui

import com.lannotro.murmur.meeting.TranscriptWriter
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [TranscriptWriter] that re-encodes a recording to AAC in an m4a file with macOS's afconvert.
 *
 * Save is write-then-swap: afconvert writes a sibling `.tmp`, its output is duration-checked against the
 * source, and only then renamed over the target, so a failed encode never replaces the target.
 */
class AudioCompressor(
    private val afconvert: File = File("/usr/bin/afconvert"),
    private val afinfo: File = File("/usr/bin/afinfo"),
) : TranscriptWriter {

    override val extension = "m4a"

    override suspend fun save(wav: String, target: String): Unit = withContext(Dispatchers.IO) {
        val targetFile = File(target)
        // Same directory as the target, so the atomic move stays on one file system.
        val tmp = File(targetFile.parentFile, "${targetFile.name}.tmp")
        try {
            runTool(
                afconvert.path,
                "-f", "m4af", // MPEG-4 audio file
                "-d", "aac", // AAC encoding
                "-b", "96000", // 96 kbit/s
                wav,
                tmp.path,
            )
            // compare durations before the file may replace the target
            val source = getDurationSeconds(File(wav))
            val converted = getDurationSeconds(tmp)
            // Durations are rounded text from afinfo, so exact equality is not required.
            if (kotlin.math.abs(source - converted) > 0.1) { // 100 ms tolerance
                throw IOException("compressed copy is ${converted}s long, the recording ${source}s")
            }
            Files.move(
                tmp.toPath(), targetFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        } finally {
            // After a successful move the tmp is gone and this does nothing; otherwise it removes
            // partial output.
            tmp.delete()
        }
    }

    private fun getDurationSeconds(file: File): Double {
        // afinfo prints e.g. "estimated duration: 19.63 sec"
        val output = runTool(afinfo.path, file.path)
        return DURATION_LINE.find(output)?.groupValues?.get(1)?.toDoubleOrNull()
            ?: throw IOException("no duration for ${file.name}")
    }

    private fun runTool(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        // Output is read before waitFor so the tool cannot block on a full pipe; stderr is merged
        // into it.
        val output = process.inputStream.bufferedReader().use { it.readText() }
        if (process.waitFor() != 0) throw IOException("${File(command[0]).name} failed: ${output.trim()}")
        return output
    }

    companion object {
        private val DURATION_LINE = Regex("""estimated duration: ([0-9.]+) sec""")

        /** null when not on macOS or the tools are not executable. */
        fun createIfSupported(): AudioCompressor? =
            AudioCompressor().takeIf {
                // A missing os.name becomes empty and fails the check.
                System.getProperty("os.name").orEmpty().startsWith("Mac") &&
                    it.afconvert.canExecute() &&
                    it.afinfo.canExecute()
            }
    }
}
