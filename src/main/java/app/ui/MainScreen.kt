/*
 * Lays out the main window from the view model's flows. MainScreen collects the UI state, the
 * model settings and the saved voice profiles. The left column holds settings, the licence badge,
 * recording, import, search and the meeting list. The right column holds the update notice,
 * message banner, recording panel and the selected meeting, with each MeetingDetail callback bound
 * to that meeting's id. The sheets and the drop overlay are later children of the outer Box, so
 * they draw over both columns.
 */
package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lannotro.murmur.Platform
import com.lannotro.murmur.settings.VoiceProfile
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The window's content: the toolbar and meeting list on the left, the messages and the selected
 * meeting, through [MeetingDetail], on the right, and the sheets over both.
 */
@Composable
fun MainScreen(viewModel: MeetingViewModel, platform: Platform) {
    // Collected with lifecycle awareness, so collection pauses while the lifecycle is below
    // started.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val models by viewModel.models.collectAsStateWithLifecycle()
    // Without a voice profile store the list is empty, through the shared emptyProfiles flow.
    val voices by (viewModel.voiceProfileStore?.profiles ?: emptyProfiles).collectAsStateWithLifecycle()
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize()) {
            // The left column is a fixed 320 dp wide.
            Column(Modifier.width(320.dp).fillMaxHeight().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { viewModel.openSettings(true) }, modifier = Modifier.testTag("open-settings")) { Text("Settings") }
                // The badge gets the licence, whether a checkout token exists, and a way to open
                // the licence sheet.
                trialBadge(state.license, viewModel.licenseManager?.token != null, { viewModel.openLicense(true) })
                RecordingButton(state, viewModel)
                ImportButton(viewModel, platform)
                // Every keystroke goes to setQuery; the list below shows state.meetings.
                OutlinedTextField(
                    value = state.query,
                    onValueChange = viewModel::setQuery,
                    modifier = Modifier.fillMaxWidth().testTag("search"),
                    placeholder = { Text("Search meetings") },
                    singleLine = true,
                )
                Box(Modifier.weight(1f)) {
                    // Shown only once loading has finished. With zero meetings overall it reads as
                    // none yet; otherwise the search matched nothing.
                    if (state.loaded && state.meetings.isEmpty()) {
                        Text(if (state.totalMeetings == 0) "No meetings yet" else "No meetings match", Modifier.align(Alignment.Center))
                    }
                    // The rows, their count and their keys all come from this one list.
                    val meetings = state.meetings
                    val content = MeetingItemContent(meetings, state, platform, viewModel)
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Keying rows by meeting id lets each row keep its state when the list
                        // changes order or length.
                        items(meetings.size, key = { meetings[it].id }) { index ->
                            content.MeetingItem(this, index)
                        }
                    }
                }
            }
            // The right column takes all remaining width.
            Column(Modifier.weight(1f).fillMaxHeight()) {
                UpdateNoticeFor(state, viewModel, platform)
                // The banner shows only while a message is set; dismissing goes through
                // dismissMessage.
                state.message?.let { message ->
                    Surface(Modifier.fillMaxWidth().padding(8.dp), color = MaterialTheme.colorScheme.secondaryContainer, shape = VnShapes.medium) {
                        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(message, Modifier.weight(1f).testTag("message"))
                            TextButton(onClick = viewModel::dismissMessage, content = LibraryScreenComposables.dismissLabel)
                        }
                    }
                }
                RecordingPanel(state, viewModel)
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    val meeting = state.selected
                    // With nothing selected the right side shows a prompt instead.
                    if (meeting == null) {
                        Text("Select a meeting", Modifier.align(Alignment.Center))
                    } else {
                        // Each callback closes over this meeting's id. Deleting is blocked while
                        // this meeting is the one being recorded. The progress shown is this
                        // meeting's entry, null when it has none.
                        MeetingDetail(
                            meeting = meeting,
                            progress = state.progress[meeting.id],
                            canDelete = state.recording?.meetingId != meeting.id,
                            platform = platform,
                            onRename = { viewModel.renameMeeting(meeting.id, it) },
                            onTranscribe = { viewModel.transcribe(meeting.id) },
                            onDelete = { viewModel.deleteMeeting(meeting.id) },
                            onToggleActionItem = { viewModel.toggleActionItem(meeting.id, it) },
                            savedVoiceNames = voices.map { it.name },
                            rememberVoices = models.settings.rememberVoices,
                            onNameVoice = { voice, name -> viewModel.nameVoice(meeting.id, voice, name) },
                            hideFillers = models.settings.hideFillers,
                            onSaveLines = { viewModel.saveLines(meeting.id, it) },
                            onReplaceOne = { match, replacement -> viewModel.replaceOne(meeting.id, match, replacement) },
                            onReplaceAll = { find, replacement, matchCase -> viewModel.replaceAll(meeting.id, find, replacement, matchCase) },
                            aiSummary = viewModel.aiSummaryUi(meeting.id, state, viewModel.summaryModels.collectAsStateWithLifecycle().value),
                            onSummarise = { viewModel.regenerateSummary(meeting.id) },
                            onRemoveSummary = { viewModel.removeSummary(meeting.id) },
                            onImport = rememberImport(viewModel, platform),
                        )
                    }
                }
            }
        }
        // The overlays come after the Row in the Box, so each draws on top of the columns and of
        // the overlays before it.
        SettingsOverlay(viewModel, platform)
        LicenseSheetFor(state, viewModel, platform)
        RecordingIntroFor(state, viewModel, platform)
        // Reads dropOverlayLocal, which FileDrop sets while files are dragged over it; drawn last,
        // the drop overlay covers everything.
        if (dropOverlayLocal.current) DropOverlay()
    } }
}

/**
 * One shared flow, so the fallback in MainScreen is the same object on every recomposition instead
 * of a new flow each time.
 */
private val emptyProfiles = MutableStateFlow(emptyList<VoiceProfile>())
