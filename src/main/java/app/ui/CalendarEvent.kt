package app.ui

/**
 * One calendar event. Times are milliseconds since the epoch.
 */
data class CalendarEvent(
    val title: String,
    val startMs: Long,
    val endMs: Long,
    val allDay: Boolean,
    /** Whether the event is online. Decides sort order; see [EventPicker]. */
    val online: Boolean,
)
