/*
 * Downloads a release into its version's folder, checks its size and SHA-256, records the release
 * details in release.json beside it, and later runs the installer on it. The installer's outcome
 * is saved in install.json and read back at the next start. Calls go downloadRelease, then
 * isReleaseValid, then installAndRestart. All three derive the file name from the first url in the
 * same way, so they find the same file. A restart runs the current JVM command again and exits.
 */
package com.lannotro.murmur.updates

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.lang.management.ManagementFactory
import java.net.URI
import java.security.DigestInputStream
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * The desktop's [UpdateService]: keeps each release file in `[dir]/<version>/`, checked against
 * its size and SHA-256, and hands it to the host's [installer], a command given the file's path.
 * The installer's answer is saved and comes back as [installState] at the next start.
 */
class DesktopUpdateService(
    private val dir: File,
    private val installer: String,
) : UpdateService {

    /** The version whose release file was last downloaded and checked here, or null. */
    override var latestVersion: String? = null
        /**
         * Set only after a successful download in this process, so it is null at every start.
         */
        private set

    /** What the last install left behind; read, and forgotten, when the start makes this service. */
    override val installState: InstallResult? = File(dir, RESULT).takeIf { it.isFile }?.let { saved ->
        runCatching { json.decodeFromString(InstallResult.serializer(), saved.readText()) }.getOrNull()
            .also { saved.delete() }
    }

    /** Tries [file]'s urls in order; the first whose download has the right size and hash is kept. */
    override suspend fun downloadRelease(version: String, file: ReleaseFile, onProgress: (Float) -> Unit) =
        withContext(Dispatchers.IO) {
            // Clearing the folder removes old part files and stale releases, so every attempt
            // starts empty.
            val folder = File(dir, version).apply { deleteRecursively(); mkdirs() }
            val target = File(folder, nameOf(file))
            val part = File(folder, "${target.name}.part")
            // Set only when some download finished but failed the check. That choice picks between
            // the "damaged" and the "couldn't download" messages.
            var damaged = false
            for (url in file.urls) {
                val ok = try {
                    // true means the download passed, false means it finished with the wrong size
                    // or hash, and null means an IOException such as a lost connection.
                    fetch(url, part, file, onProgress)
                } catch (e: IOException) {
                    null
                }
                // A failed rename is treated like a failed url, so the next url is tried.
                if (ok == true && part.renameTo(target)) {
                    // release.json is written only after the rename, so isReleaseValid never finds
                    // it without a complete file.
                    File(folder, RELEASE).writeText(json.encodeToString(ReleaseFile.serializer(), file))
                    latestVersion = version
                    return@withContext
                }
                // For example, a first url that times out (null) and a second one with the wrong
                // hash (false) end with the damaged message.
                damaged = damaged || ok == false
                // The part file is removed before the next url writes a new one.
                part.delete()
            }
            throw UpdateException(
                if (damaged) {
                    "The download of Murmur $version was damaged. Try again, or download it in the browser."
                } else {
                    "Couldn't download Murmur $version. Check your connection and try again."
                },
            )
        }

    override fun isReleaseValid(version: String): Boolean {
        val release = File(File(dir, version), RELEASE).takeIf { it.isFile } ?: return false
        val file = runCatching { json.decodeFromString(ReleaseFile.serializer(), release.readText()) }.getOrNull() ?: return false
        val target = File(release.parentFile, nameOf(file))
        // The cheap size check runs before the whole file is hashed.
        if (!target.isFile || target.length() != file.size) return false
        val digest = MessageDigest.getInstance("SHA-256")
        // Hashes the file by streaming it through the digest into a stream that discards the data.
        DigestInputStream(target.inputStream(), digest).use { it.copyTo(OutputStream.nullOutputStream()) }
        return hex(digest) == file.sha256.lowercase()
    }

    /**
     * Hands the checked release file to the installer, waits for it and saves its answer; then,
     * unless [restart] is false, starts this program again with the same command line and ends it.
     */
    override fun installAndRestart(version: String, restart: Boolean) {
        // The file is checked again just before installing, so a file changed since its download
        // is refused.
        if (!isReleaseValid(version)) {
            throw UpdateException("The downloaded update is damaged. Download it again, or in the browser.")
        }
        val folder = File(dir, version)
        val file = File(folder, nameOf(json.decodeFromString(ReleaseFile.serializer(), File(folder, RELEASE).readText())))
        val result = try {
            // The installer gets the file's path as its only argument. Standard error is merged
            // into standard output, so the last line may come from either.
            val process = ProcessBuilder(installer, file.path).redirectErrorStream(true).start()
            // All output is read before waitFor, so an installer that writes a lot cannot stall on
            // a full pipe.
            val output = process.inputStream.bufferedReader().readLines()
            val code = process.waitFor()
            // The message is the last non-blank output line, else "exit code N" on failure. A
            // silent exit 0 gives null; a silent exit 3 gives "exit code 3".
            InstallResult(version, code == 0, output.lastOrNull { it.isNotBlank() } ?: "exit code $code".takeIf { code != 0 })
        } catch (e: IOException) {
            // An installer that cannot start gives a failed result carrying the exception's
            // message.
            InstallResult(version, false, e.message)
        }
        // Saved before any restart, so the next start reads it back as installState.
        File(dir, RESULT).writeText(json.encodeToString(InstallResult.serializer(), result))
        if (!restart) return
        val self = ProcessHandle.current().info()
        // When both the command and its arguments are known, they are reused; otherwise the java
        // command line is rebuilt.
        val command = self.command().flatMap { command -> self.arguments().map { listOf(command) + it } }.orElseGet {
            // A long command line (a class-path start) is not read back: it is made again from the JVM's.
            listOf(File(System.getProperty("java.home"), "bin/java").path) +
                ManagementFactory.getRuntimeMXBean().inputArguments +
                listOf("-cp", System.getProperty("java.class.path")) + System.getProperty("sun.java.command").split(' ')
        }
        // The new process's output is discarded, so it does not depend on the streams of the
        // process that is about to exit.
        ProcessBuilder(command)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // Ends this process with status 0 once the new one has been started.
        exitProcess(0)
    }

    /** Downloads [url] into [part] with progress; true when its size and SHA-256 are [file]'s. */
    private suspend fun fetch(url: String, part: File, file: ReleaseFile, onProgress: (Float) -> Unit): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        var done = 0L
        // Starts at -1 so the first read reports progress, even at 0 percent.
        var shown = -1
        DigestInputStream(URI(url).toURL().openStream(), digest).use { input ->
            part.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // Checked before each 64 KiB read, so a cancelled download stops between
                    // chunks.
                    coroutineContext.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    done += read
                    // Reported once per whole percent.
                    val percent = (done * 100 / file.size.coerceAtLeast(1)).toInt()
                    if (percent != shown) {
                        shown = percent
                        // Capped at 1 when the server sends more bytes than the expected size.
                        onProgress((percent / 100f).coerceAtMost(1f))
                    }
                }
            }
        }
        // Both must match; a download cut short with a matching prefix still fails on its size.
        return done == file.size && hex(digest) == file.sha256.lowercase()
    }

    /**
     * A url ending in /Murmur.dmg?token=1 gives Murmur.dmg. A url ending in a slash, or no url at
     * all, gives "release".
     */
    private fun nameOf(file: ReleaseFile) =
        file.urls.firstOrNull()?.substringBefore('?')?.substringAfterLast('/')?.ifEmpty { null } ?: "release"

    /**
     * digest() finishes the hash. Each byte becomes two lowercase hex digits, so SHA-256 gives 64
     * characters, compared against the lowercased expected value.
     */
    private fun hex(digest: MessageDigest) = digest.digest().joinToString("") { "%02x".format(it) }

    private companion object {
        const val RELEASE = "release.json"
        const val RESULT = "install.json"
        /**
         * ignoreUnknownKeys lets saved JSON with extra fields decode without failing.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
