package app.ui

/**
 * What the app needs from a calendar.
 */
interface CalendarSource {

    /** A name for this calendar source. */
    val sourceName: String

    /**
     * Both suspend, so call them from a coroutine; each returns a PermissionState.
     */
    suspend fun checkStatus(): PermissionState
    suspend fun refresh(): PermissionState

    /**
    * The events between [startMs] and [endMs].
    */
    suspend fun listEvents(startMs: Long, endMs: Long): List<CalendarEvent>

    fun close()
}
