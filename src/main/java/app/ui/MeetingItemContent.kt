package app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lannotro.murmur.Platform
import com.lannotro.murmur.meeting.Meeting

// Content of one row in the lazy meeting list.
class MeetingItemContent(private val meetings: List<Meeting>, private val state: LibraryState, private val platform: Platform, private val viewModel: MeetingViewModel) {
    @Composable
    fun MeetingItem(scope: LazyItemScope, index: Int) {
        val meeting = meetings.get(index)
        // Selection and active recording are matched by id, so a changed Meeting object
        // with the same id stays highlighted.
        val selected = meeting.id == state.selected?.id
        val active = state.recording?.meetingId == meeting.id
        val progress = state.progress.get(meeting.id)
        val created = platform.formatTimestamp(meeting.createdAt)
        // Keyed on viewModel and meeting, so the click callback is rebuilt only when either
        // changes.
        MeetingRow(meeting, selected, active, progress, created, remember(viewModel, meeting) { { viewModel.selectMeeting(meeting.id) } })
    }
}
