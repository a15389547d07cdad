package app.ui

/**
 * One summary run: its current stage and progress.
 */
data class SummaryRun(
    val stage: Stage,
    val progress: Float = 0f,
) {
    /**
     * Progress defaults to 0f, so a run created without it starts at zero.
     */
    enum class Stage { DOWNLOADING, QUEUED, WRITING }
}
