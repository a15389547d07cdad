package app.ui

import kotlinx.coroutines.flow.StateFlow

/** Source of the capture state and the finished capture result. */
interface CaptureSource {
    /**
     * A StateFlow always holds a value, so new collectors get the latest status at once.
     */
    val state: StateFlow<CaptureStatus>

    /** Suspends until the capture result is available. */
    suspend fun awaitResult(): CaptureResult
}
