package app.ui

import com.lannotro.murmur.Platform
import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.MeetingExporter

internal suspend fun syncMeeting(
            f: MeetingExporter.ExportFormat,
            meetingPlatform: Platform,
            fullMeeting: Meeting,
            title: String,
            notes: MeetingNotes?,
            formatter: MeetingExporter.TimeFormatter
        ) {
            if (f.document) {
                val fileName = MeetingExporter.fileName(fullMeeting, f)
                meetingPlatform.saveDocument(fileName, f,
                    MeetingExporter.document(fullMeeting, title, notes, formatter))
            } else {
                // Both branches derive the file name with the same fileName call.
                meetingPlatform.saveFile(
                    fileName = MeetingExporter.fileName(fullMeeting, f),
                    content = MeetingExporter.export(fullMeeting, f, title, notes, formatter)
                )
            }
        }
