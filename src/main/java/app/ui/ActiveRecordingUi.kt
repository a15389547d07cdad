package app.ui

import com.lannotro.murmur.meeting.Utterance

// State of the recording in progress.
data class ActiveRecordingUi(
    val meetingId: String,
    val status: CaptureStatus,
    val stopping: Boolean,
    val liveAvailable: Boolean = true,
    val live: List<Utterance> = emptyList(),
    val inProgress: List<Utterance> = emptyList(),
)
