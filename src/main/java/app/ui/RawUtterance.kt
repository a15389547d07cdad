package app.ui

/** One recognized line, with its start and end in milliseconds from the start of the audio. */
data class RawUtterance(
    val startMs: Long,
    val endMs: Long,
    val text: String,
)
