package app.ui

/** The transcription state. */
sealed interface TranscriptionState {
    data object Idle : TranscriptionState

    /** Getting ready to transcribe [meetingId]. */
    data class Preparing(val meetingId: String) : TranscriptionState

    /**
     * Transcribing [meetingId]: the current position and duration, and whether it is playing.
     */
    data class Active(
        val meetingId: String,
        val positionMs: Long,
        val durationMs: Long,
        val playing: Boolean,
    ) : TranscriptionState

    /**
     * Transcribing [meetingId] failed; [message] says why.
     */
    data class Failed(
        val meetingId: String,
        val message: String,
    ) : TranscriptionState

    /**
     * Null only for Idle; every other state carries the meeting it refers to.
     */
    val meetingIdOrNull: String?
        get() = when (this) {
            Idle -> null
            is Preparing -> meetingId
            is Active -> meetingId
            is Failed -> meetingId
        }
}
