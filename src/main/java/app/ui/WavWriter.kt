package app.ui

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Streams 16-bit interleaved PCM into a WAV file, then patches the RIFF
 * and data chunk sizes on [close]. A file that is never closed keeps a header
 * claiming no data; [WavHeaders.repairHeader] rewrites it from the file's length.
 */
internal class WavWriter(outFile: File, private val channels: Int, private val sampleRate: Int) : AutoCloseable {
    init {
        outFile.parentFile?.mkdirs()
    }

    private val file = RandomAccessFile(outFile, "rw").apply {
        // Truncates any earlier recording at this path, so old samples cannot follow the new data.
        setLength(0)
        write(headerBytes(dataBytes = 0))
    }
    private var dataBytes: Long = 0
    private var closed = false

    fun writeSamples(bytes: ByteArray, offset: Int, length: Int) {
        file.write(bytes, offset, length)
        dataBytes += length
    }

    override fun close() {
        // Close can be called more than once; the header is patched only on the first call.
        if (closed) return
        closed = true
        file.seek(0)
        file.write(headerBytes(dataBytes))
        file.close()
    }

    private fun headerBytes(dataBytes: Long): ByteArray = WavHeaders.buildHeader(dataBytes, channels, sampleRate)

    companion object WavHeaders {
        /**
         * Cuts [file] to whole frames, rewrites its header for that data length and
         * returns the duration in milliseconds, or null when it holds no data.
         */
        fun repairHeader(file: File, channels: Int, sampleRate: Int): Long? {
            if (!file.isFile || file.length() <= 44L) return null
            val frame = 2 * channels
            // Drops a trailing partial frame. Example: mono, 32045 bytes gives (32045 - 44) / 2 *
            // 2 = 32000 data bytes.
            val trueData = (file.length() - 44L) / frame * frame
            RandomAccessFile(file, "rw").use {
                it.setLength(44L + trueData)
                it.seek(0)
                it.write(buildHeader(trueData, channels, sampleRate))
            }
            // Multiplies before dividing to keep precision: 32000 / 2 = 16000 frames, times 1000,
            // over 16000 Hz = 1000 ms.
            return trueData / frame * 1000L / sampleRate
        }

        private fun buildHeader(dataBytes: Long, channels: Int, sampleRate: Int): ByteArray {
            val frame = 2 * channels
            return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
                put("RIFF".toByteArray(Charsets.UTF_8))
                // Sizes are clamped to the 32-bit unsigned maximum; toInt keeps the same bit
                // pattern.
                putInt((minOf(36 + dataBytes, 0xFFFF_FFFFL)).toInt())
                put("WAVE".toByteArray(Charsets.UTF_8))
                put("fmt ".toByteArray(Charsets.UTF_8))
                putInt(16)
                putShort(1)
                putShort(channels.toShort())
                putInt(sampleRate)
                putInt(sampleRate * frame)
                putShort(frame.toShort())
                putShort(16)
                put("data".toByteArray(Charsets.UTF_8))
                putInt(minOf(dataBytes, 0xFFFF_FFFFL).toInt())
            }.array()
        }
    }
}
