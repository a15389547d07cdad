package app.ui

/**
 * Snapshot of a recording session's state for the screen.
 */
data class CaptureStatus(
    val started: Boolean = false,
    val elapsedMs: Long = 0,
    val micLevel: Float = 0f,
    val systemLevel: Float = 0f,
    val micLive: Boolean = false,
    val systemLive: Boolean = false,
    val warnings: List<String> = emptyList(),
    /** Whether the capture has ended. */
    val ended: Boolean = false,
    /** An error message to show, if any. */
    val error: String? = null,
)
