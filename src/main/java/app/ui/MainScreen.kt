package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lannotro.murmur.Platform

/**
 * The window's content: the meeting list on the left and the selected meeting, through
 * [MeetingDetail], on the right.
 */
@Composable
fun MainScreen(viewModel: MeetingViewModel, platform: Platform) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val models by viewModel.screenState.collectAsStateWithLifecycle()
    Row(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Box(Modifier.width(320.dp).fillMaxHeight()) {
            if (state.loaded && state.meetings.isEmpty()) {
                Text("No meetings yet", Modifier.align(Alignment.Center))
            }
            val content = MeetingItemContent(state.meetings, state, platform, viewModel)
            LazyColumn(Modifier.fillMaxSize()) {
                items(state.meetings.size, key = { state.meetings[it].id }) { index ->
                    content.MeetingItem(this, index)
                }
            }
        }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            val meeting = state.selected
            if (meeting == null) {
                Text("Select a meeting", Modifier.align(Alignment.Center))
            } else {
                MeetingDetail(
                    meeting = meeting,
                    progress = state.progress[meeting.id],
                    canDelete = state.recording?.meetingId != meeting.id,
                    platform = platform,
                    onRename = { viewModel.renameMeeting(meeting.id, it) },
                    onTranscribe = { viewModel.transcribe(meeting.id) },
                    onDelete = { viewModel.deleteMeeting(meeting.id) },
                    onToggleActionItem = { viewModel.toggleActionItem(meeting.id, it) },
                    hideFillers = models.settings.hideFillers,
                )
            }
        }
    }
}
