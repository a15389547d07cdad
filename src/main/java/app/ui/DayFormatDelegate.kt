/*
 * Adapts Platform.formatTimestamp to MeetingExporter.TimeFormatter, passing milliseconds through
 * and returning its string unchanged.
 */
package app.ui

import com.lannotro.murmur.Platform
import com.lannotro.murmur.meeting.MeetingExporter

/** Formatter that delegates to Platform.formatTimestamp */
class DayFormatDelegate(private val platform: Platform) : MeetingExporter.TimeFormatter {
    override fun format(ms: Long): String = platform.formatTimestamp(ms)
}
