package com.lannotro.murmur.meeting

/**
 * save is a suspend function, so callers must invoke it from a coroutine.
 */
interface TranscriptWriter {
    /** Display name of this writer. */
    val label: String

    /** Writes [text] to the location given by [path]. */
    suspend fun save(path: String, text: String)
}
