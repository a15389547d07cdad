package app.ui

import com.lannotro.murmur.meeting.TranscriptWriter
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Compresses a recording to m4a by running the external audio tool. The encoded
 * copy is written to a temp file and only replaces the destination, by an atomic
 * move, when its duration is within 0.1 s of the recording's.
 *
 * [create] is null on every platform but Windows, and when the tool is missing.
 */
class AudioCompressor2(private val tool: File) : TranscriptWriter {
    override val extension = "m4a"

    /**
     * The recording's duration is read only after encoding, so a failure from either tool run
     * still reaches the finally block and removes the temp file.
     */
    override suspend fun save(source: String, destination: String): Unit = withContext(Dispatchers.IO) {
        val target = File(destination)
        /* Next to the destination, so the atomic move stays on one volume. */
        val temp = File(target.parent, "${target.name}.tmp")
        try {
            runTool("encode", source, temp.path, "--bitrate", "96000")
            val original = readDuration(File(source))
            val compressed = readDuration(temp)
            // Lengths beyond 0.1 s apart fail the save and leave any existing destination
            // untouched.
            if (abs(original - compressed) > 0.1) {
                throw IOException(
                    "compressed copy is ${compressed}s long, the recording ${original}s",
                )
            }
            Files.move(
                temp.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        } finally {
            // After a successful move the temp file no longer exists, so this only removes
            // leftovers from a failed encode or check.
            temp.delete()
        }
    }

    /** The duration in seconds that the tool reports for [file]. */
    private fun readDuration(file: File): Double =
        durationPattern.find(runTool("info", file.path))?.groupValues?.get(1)?.toDoubleOrNull()
            ?: throw IOException("no duration for ${file.name}")

    /**
     * Runs the tool with [args] and returns its output, stderr included; a non-zero
     * exit becomes an [IOException] carrying that output.
     */
    private fun runTool(vararg args: String): String {
        val process = ProcessBuilder(listOf(tool.absolutePath) + args)
            .redirectErrorStream(true).start()
        // Output is read to the end before waiting, so the tool cannot stall on a full pipe while
        // this thread waits for it to exit.
        val output = process.inputStream.bufferedReader().use { it.readText() }
        if (process.waitFor() != 0) throw IOException("${tool.name} failed: ${output.trim()}")
        return output
    }

    companion object {
        private val durationPattern = Regex("""duration: ([0-9.]+) sec""")

        /**
         * The tool inside [executableDir], on Windows only; null when the directory
         * is unknown or the tool cannot be executed.
         */
        fun create(executableDir: File?): AudioCompressor2? {
            val os = System.getProperty("os.name") ?: ""
            if (!os.startsWith("Windows")) return null
            // Without a directory there is nothing to look in, so this returns null.
            val tool = File(executableDir ?: return null, "murmur-audio.exe")
            return AudioCompressor2(tool).takeIf { tool.canExecute() }
        }
    }
}
