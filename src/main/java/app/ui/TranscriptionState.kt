package app.ui

/** The state of playing a meeting's audio. */
sealed interface TranscriptionState {
    data object Idle : TranscriptionState

    /** Getting [meetingId]'s audio ready to play. */
    data class Preparing(val meetingId: String) : TranscriptionState

    /**
     * Playing [meetingId]: the current position and duration, and whether it is playing.
     */
    data class Active(
        val meetingId: String,
        val positionMs: Long,
        val durationMs: Long,
        val playing: Boolean,
    ) : TranscriptionState

    /**
     * Playing [meetingId] failed; [message] says why.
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
