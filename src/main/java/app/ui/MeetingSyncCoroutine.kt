package app.ui

import com.lannotro.murmur.Platform
import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.MeetingExporter

private suspend fun syncMeeting(
            f: MeetingExporter.ExportFormat,
            meetingPlatform: Platform,
            fullMeeting: Meeting,
            title: String,
            notes: MeetingNotes,
            formatter: MeetingExporter.TimeFormatter
        ) {
            if (f.isDocument) {
                val fileName = MeetingExporter.fileName(fullMeeting, f)
                meetingPlatform.saveMeetingDoc(fileName, f,
                    MeetingExporter.toDocument(fullMeeting, title, notes, formatter))
            } else {
                // Both branches derive the file name with the same fileName call.
                meetingPlatform.exportMeeting(
                    fileName = MeetingExporter.fileName(fullMeeting, f),
                    text = MeetingExporter.export(fullMeeting, f, title, notes, formatter)
                )
            }
        }
