/*
 * Declares conversion of audio files to WAV and supplies one implementation that runs an ffmpeg
 * executable found on the PATH. find returns null when there is none; otherwise transcode builds
 * an ffmpeg command line, runs it and reads all its output. A non-zero exit becomes an IOException
 * carrying ffmpeg's last message.
 */
package app.ui

import java.io.File
import java.io.IOException

/** Decodes audio files into 16-bit PCM WAV. */
interface AudioTranscoder {
    /**
     * Writes [source] to [destination] as a 16-bit little-endian PCM WAV at [sampleRate], mixed
     * down to one channel when [mono] is set. Throws an IOException on failure.
     */
    fun transcode(source: File, destination: File, sampleRate: Int, mono: Boolean)

    companion object {
        /** This computer's transcoder: ffmpeg from the PATH, or null when it has none. */
        fun find(): AudioTranscoder? {
            // Directories are tried in PATH order, and the first one holding an executable file
            // named ffmpeg is used; a missing PATH counts as empty.
            val ffmpeg = System.getenv("PATH").orEmpty().split(File.pathSeparator)
                .map { File(it, "ffmpeg") }.firstOrNull { it.canExecute() } ?: return null
            return object : AudioTranscoder {
                override fun transcode(source: File, destination: File, sampleRate: Int, mono: Boolean) {
                    // -nostdin keeps ffmpeg off the console, -y overwrites [destination], -v error
                    // limits output to errors, and -vn drops any video stream, so video files
                    // yield only their audio.
                    val command = listOf(ffmpeg.path, "-nostdin", "-y", "-v", "error", "-i", source.path, "-vn", "-ar", "$sampleRate", "-acodec", "pcm_s16le") +
                        (if (mono) listOf("-ac", "1") else emptyList()) + listOf("-f", "wav", destination.path)
                    // Error output is merged into the one stream read below, so reading it to the
                    // end drains everything before waitFor and the child cannot stall on a full
                    // pipe.
                    val process = ProcessBuilder(command).redirectErrorStream(true).start()
                    val output = process.inputStream.bufferedReader().readText()
                    if (process.waitFor() != 0) {
                        // ffmpeg's last line says why, after the file's path.
                        throw IOException((output.lines().lastOrNull { it.isNotBlank() }?.removePrefix("${source.path}: ") ?: "ffmpeg failed") + ".")
                    }
                }
            }
        }
    }
}
