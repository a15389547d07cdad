package app.ui

import kotlinx.coroutines.flow.StateFlow

/** A handle to a running transcription session. */
interface RecordingSession {
    /** The live transcription state. */
    val state: StateFlow<TranscriptionState>

    fun addUtterance(speaker: String, text: String, startMs: Long)
    fun pause()
    /**
     * The position is in milliseconds, the same unit as startMs.
     */
    fun seekTo(ms: Long)
    fun start()
    fun stop()
}
