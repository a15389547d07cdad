package app.ui

import kotlinx.coroutines.flow.StateFlow

/** Plays a meeting's audio. */
interface RecordingSession {
    /** The playback state. */
    val state: StateFlow<TranscriptionState>

    fun playMeeting(meetingId: String, audioPath: String, startMs: Long)
    fun pause()
    /**
     * The position is in milliseconds, the same unit as startMs.
     */
    fun seekTo(ms: Long)
    fun start()
    fun stop()
}
