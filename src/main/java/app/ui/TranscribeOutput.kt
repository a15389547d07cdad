package app.ui

/**
 * What the recognizer returns for one file: its [lines] in time order, the detected or given
 * [language] (null when unknown) and the audio's length in milliseconds.
 */
data class TranscribeOutput(
    val lines: List<RawUtterance>,
    val language: String?,
    val durationMs: Long,
)
