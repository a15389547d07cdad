package app.ui

import java.io.File
import java.io.IOException

/**
 * Converts a recording to 16 kHz audio at the destination through an
 * [AudioTranscoder], and refuses with a plain message when there is none on this
 * computer. A failed conversion deletes the partial destination.
 */
internal object AudioImporter {
    /**
     * The default looks up a transcoder on each call that does not pass one.
     */
    fun convert(source: File, destination: File, transcoder: AudioTranscoder? = AudioTranscoder.find()) {
        transcoder ?: throw IOException("${source.name} cannot be read on this computer")
        try {
            transcoder.transcode(source, destination, 16000, false)
        } catch (cause: IOException) {
            // Removes partial output, so a failed conversion leaves no file behind.
            destination.delete()
            throw IOException("${source.name} could not be read: ${cause.message}", cause)
        }
    }
}
