package app.ui

/**
 * One update being fetched: its version, stage, progress and error, if any.
 */
data class UpdateRun(
    val version: String,
    val stage: UpdateStage,
    val progress: Float = 0f,
    val error: String? = null,
) {
    /**
     * Error defaults to null; the stage alone carries no message.
     */
    enum class UpdateStage { DOWNLOADING, READY, FAILED }
}
