package app.ui

/**
 * The outcome of one capture session.
 */
data class CaptureResult(
    val audioPath: String,
    val durationMs: Long,
    val micLive: Boolean,
    val systemLive: Boolean,
    val warnings: List<String>,
    /** Error message, or null when there was none. */
    val error: String?,
)
