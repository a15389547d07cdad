package app.ui

/**
 * Decides whether the recording is done: the user asked to stop, or the capture status reports
 * that it finished or failed.
 */
internal object StopCondition {
    /**
     * Any one condition ends the recording; a non-null error counts even when the status is not
     * finished.
     */
    suspend operator fun invoke(status: CaptureStatus, userStopped: Boolean): Boolean =
        userStopped || status.ended || status.error != null
}
