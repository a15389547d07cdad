/*
 * Saves a meeting in the chosen export format through the platform. Document formats are built by
 * MeetingExporter.document and saved with saveDocument; the rest are built by
 * MeetingExporter.export and saved with saveFile.
 */
package app.ui

import com.lannotro.murmur.Platform
import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.MeetingExporter

/**
 * Suspends until the platform's save call returns; [notes] may be null and is passed on unchanged.
 */
internal suspend fun exportMeeting(
    format: MeetingExporter.ExportFormat,
    platform: Platform,
    meeting: Meeting,
    dateLabel: String,
    notes: MeetingNotes?,
    formatter: MeetingExporter.TimeFormatter
) {
    if (format.document) {
        val fileName = MeetingExporter.fileName(meeting, format)
        platform.saveDocument(fileName, format,
            MeetingExporter.document(meeting, dateLabel, notes, formatter))
    } else {
        // Both branches derive the file name with the same fileName call.
        platform.saveFile(
            fileName = MeetingExporter.fileName(meeting, format),
            content = MeetingExporter.export(meeting, format, dateLabel, notes, formatter)
        )
    }
}
