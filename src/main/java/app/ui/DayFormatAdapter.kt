package app.ui

import com.lannotro.murmur.Platform
import com.lannotro.murmur.meeting.MeetingExporter

/** Formatter that delegates to Platform.formatTimestamp */
class DayFormatAdapter(private val platform: Platform) : MeetingExporter.TimeFormatter {
    /**
     * Output comes only from Platform.formatTimestamp; this class adds no formatting.
     */
    override fun format(ms: Long): String = platform.formatTimestamp(ms)
}
