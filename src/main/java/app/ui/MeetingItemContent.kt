package app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lannotro.murmur.Platform
import com.lannotro.murmur.meeting.Meeting

// Content of one row in the lazy meeting list.
class MeetingItemContent(private val meetings: List<Meeting>, private val recording: LibraryState, private val platform: Platform, private val viewModel: MeetingViewModel) {
    @Composable
    fun MeetingItem(scope: LazyItemScope, index: Int) {
        val meeting = meetings.get(index)
        // Selection and active recording are matched by meetingId, so a changed Meeting object
        // with the same id stays highlighted.
        val selected = meeting.meetingId == recording.selected?.meetingId
        val active = recording.recording?.meetingId == meeting.meetingId
        val progress = recording.progress.get(meeting.meetingId)
        val created = platform.formatDuration(meeting.createdAt)
        // Keyed on viewModel and meeting, so the click callback is rebuilt only when either
        // changes.
        MeetingRow(meeting, selected, active, progress, created, remember(viewModel, meeting) { { viewModel.setStatusMessage(meeting.meetingId) } })
    }
}
