package com.lannotro.murmur.meeting

/**
 * save is a suspend function, so callers must invoke it from a coroutine.
 */
interface TranscriptWriter {
    /** File extension of the audio this writer produces, e.g. "m4a". */
    val extension: String

    /** Re-encodes the WAV recording at [wav] into the file [target]. */
    suspend fun save(wav: String, target: String)
}
