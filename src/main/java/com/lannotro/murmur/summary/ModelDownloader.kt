package com.lannotro.murmur.summary

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Downloads a model to [dir] with HTTP Range resume and a SHA-256 check. It streams 64 KiB chunks
 * so the models never sit in memory, and emits progress as 0..1. It skips work if the file is
 * already present at the expected size. The caller must observe the Flow to get progress (a plain
 * `.collect`).
 */
class ModelDownloader(private val dir: File) {

    fun fileFor(tier: ModelTier): File = File(dir, tier.fileName)

    /**
     * Only size is checked here, which is enough because the final name is only ever given by the
     * rename after the checksum passes. A missing file has length 0, so it reads as not
     * downloaded.
     */
    fun isDownloaded(tier: ModelTier): Boolean = fileFor(tier).length() == tier.bytes

    fun delete(tier: ModelTier) {
        fileFor(tier).delete()
        partFileFor(tier).delete()
    }

    /**
     * Downloads [tier] into [dir] with HTTP Range resume and a SHA-256 check, emitting progress as 0..1.
     */
    fun downloadModel(tier: ModelTier): Flow<Float> =
        downloadFile(tier.fileName, tier.url, tier.bytes, tier.sha256)

    /**
     * Downloads a single file into [dir] with HTTP Range resume and a SHA-256 check. It streams 64 KiB
     * chunks so large models never sit in memory, and emits progress as 0..1. It skips work
     * if the file is already present at the expected size. The caller must observe the Flow to get
     * progress (a plain `.collect`).
     */
    fun downloadFile(fileName: String, url: String, bytes: Long, sha256: String): Flow<Float> = flow {
        val dest = File(dir, fileName)
        if (dest.length() == bytes) { emit(1f); return@flow } // already done
        dir.mkdirs()
        val part = File(dir, "$fileName.part")
        // A part longer than the expected size can't be a prefix of the file, so it is dropped and
        // the download starts from zero.
        if (part.length() > bytes) part.delete()

        val conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            // This resumes from the bytes already on disk. For example, 1000 bytes already saved
            // requests "bytes=1000-". A part already at full size asks for the whole file, since a
            // range starting at its end can't be satisfied.
            if (part.length() in 1 until bytes) setRequestProperty("Range", "bytes=${part.length()}-")
        }
        try {
            val resume = when (conn.responseCode) {
                HttpURLConnection.HTTP_PARTIAL -> true // 206: the server accepted the Range
                HttpURLConnection.HTTP_OK -> false // 200: it ignored it, so start over
                else -> throw IOException("HTTP ${conn.responseCode} for $fileName")
            }
            // On a 200 the part is opened without append, which truncates the old bytes so the
            // full body isn't written after them.
            var done = if (resume) part.length() else 0L
            emit(done.toFloat() / bytes)
            conn.inputStream.use { input ->
                FileOutputStream(part, resume).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var sinceEmit = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        sinceEmit += n
                        // Progress is emitted about every 4 MiB. For LITE (532,517,120 bytes) that
                        // comes to about 127 updates.
                        if (sinceEmit >= 4L * 1024 * 1024) { // ~4 MB between updates
                            sinceEmit = 0
                            // The cap matters because the server can send more bytes than
                            // expected. The size check below then rejects the file.
                            emit((done.toFloat() / bytes).coerceAtMost(1f))
                        }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }

        // Never let an unfinished or altered file get its final name.
        if (part.length() != bytes) throw IOException("$fileName: got ${part.length()} bytes, expected $bytes")
        // This hashes the whole part, including bytes kept from earlier resumed runs.
        val got = checksumOf(part)
        if (got != sha256) {
            // A bad hash deletes the part so the next try doesn't resume from corrupt bytes. A
            // short file keeps its part so the download can resume.
            part.delete()
            throw IOException("$fileName: checksum $got, expected $sha256")
        }

        // The old file is cleared so the rename isn't blocked by an existing file.
        dest.delete()
        if (!part.renameTo(dest)) throw IOException("could not move ${part.name} into place")
        emit(1f)
    }.flowOn(Dispatchers.IO)

    /**
     * This must build the same name as the part file in downloadFile, or delete leaves stale parts
     * behind.
     */
    private fun partFileFor(tier: ModelTier): File = File(dir, "${tier.fileName}.part")

    private fun checksumOf(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // This gives lowercase hex. The comparison is case-sensitive, so each tier's sha256 must
        // be lowercase.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
