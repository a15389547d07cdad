package app.ui

import kotlin.math.abs

/**
 * Which calendar event a meeting belongs to, if any.
 */
object EventPicker {

    /**
     * Eight hours: 8 × 3,600,000 = 28,800,000 ms, the same as MAX_SPAN_MS.
     */
    private const val BEFORE_MS = 8L * 3600_000
    /**
     * Ten minutes: 10 × 60,000 = 600,000 ms. Events starting this much after activation still
     * qualify.
     */
    private const val AFTER_MS = 10L * 60_000
    private const val MAX_SPAN_MS = 8L * 3600_000

    /**
     * The query window around [startMs]: eight hours before it to ten minutes after it.
     */
    fun timeWindow(startMs: Long): Pair<Long, Long> =
        (startMs - BEFORE_MS) to (startMs + AFTER_MS)

    /**
     * The event a meeting belongs to: not all-day, titled, at most eight hours long, starting
     * no later than ten minutes after [activationMs] and not yet ended at it.
     * Online events first, then the one starting nearest [activationMs].
     */
    fun findNearestEvent(
        events: List<CalendarEvent>,
        activationMs: Long,
    ): CalendarEvent? = events
        .filter { e ->
            !e.allDay
                && e.title.isNotBlank()
                && e.endMs - e.startMs <= MAX_SPAN_MS
                && e.startMs - AFTER_MS <= activationMs
                && activationMs < e.endMs
        }
        .sortedWith(
            OnlineFirst().thenBy { abs(it.startMs - activationMs) }
        )
        .firstOrNull()

    /**
     * The first non-empty line of the title, trimmed, cut to [maxLen] with an ellipsis.
     */
    fun previewText(event: CalendarEvent, maxLen: Int = 80): String {
        // A blank or whitespace-only title gives "".
        val firstLine = event.title
            .lineSequence()
            .map { ln -> ln.trim() }
            .firstOrNull { it.isNotEmpty() }
            ?: ""
        // With maxLen 80 and a 100-character line, this keeps 79 characters, trims trailing spaces
        // and adds "…", so the result is at most 80.
        return if (firstLine.length <= maxLen) firstLine
        else firstLine.take(maxLen - 1).trimEnd() + "…"
    }

    /**
     * Comparing the negation sorts online events first, because false < true.
     */
    private class OnlineFirst : Comparator<CalendarEvent> {
        override fun compare(a: CalendarEvent, b: CalendarEvent) =
            compareValues(!a.online, !b.online)
    }
}
