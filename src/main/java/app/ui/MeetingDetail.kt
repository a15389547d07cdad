/*
 * Builds the meeting detail screen as a column: an editable title, a meta line, the action row, a
 * divider, then a body picked from progress and status. Dialog flags and the speaker being named
 * are remembered per meeting id, so switching meetings closes them. The transcribe action from the
 * row goes through onTranscribeClick, which asks for confirmation when the transcript has user
 * edits, while the body's Transcribe buttons call onTranscribe directly. The naming sheet and the
 * two confirmation dialogs are composed after the column, not inside it, and appear only while
 * their state is set.
 */
package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lannotro.murmur.Platform
import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.TranscriptCleaner
import com.lannotro.murmur.meeting.TextMatch
import com.lannotro.murmur.meeting.formatDuration
import com.lannotro.murmur.settings.nameForCode

// Lays out a meeting's detail screen: its title, its header, its transcript or
// status body, its dialogs, and the state it keeps for them.
@Composable
fun MeetingDetail(
    meeting: Meeting,
    progress: Float?,
    canDelete: Boolean,
    platform: Platform,
    onRename: (String) -> Unit,
    onTranscribe: () -> Unit,
    onDelete: () -> Unit,
    onToggleActionItem: (String) -> Unit,
    savedVoiceNames: List<String> = emptyList(),
    rememberVoices: Boolean = false,
    onNameVoice: (speaker: Int, name: String) -> Unit = { _, _ -> },
    hideFillers: Boolean = false,
    onSaveLines: (Map<Int, String>) -> Unit = {},
    onReplaceOne: (TextMatch, String) -> Unit = { _, _ -> },
    onReplaceAll: (find: String, replace: String, matchCase: Boolean) -> Unit = { _, _, _ -> },
    aiSummary: AiSummaryUi? = null,
    onSummarise: () -> Unit = {},
    onRemoveSummary: () -> Unit = {},
    onImport: () -> Unit = {},
) {
    // Computed on every composition. The same dateText feeds the meta line and the action row,
    // which uses it for copy and export.
    val dateText = platform.formatTimestamp(meeting.createdAt)
    // Keyed on meeting.id, so the dialog state resets when another meeting is shown but survives
    // updates to the same meeting.
    var showRetranscribeDialog by remember(meeting.id) { mutableStateOf(false) }
    // A missing transcript counts as zero edits.
    val editCount = meeting.transcript?.editedUtteranceCount ?: 0
    // Speaker whose name is being asked for, if any.
    var namingSpeaker by remember(meeting.id) { mutableStateOf<Int?>(null) }
    // Keyed on the whole meeting, so the notes are rebuilt on any change to it, not only a switch
    // of meeting.
    val notes = remember(meeting) { MeetingNotes.createNotes(meeting) }
    // Kept as a MutableState object rather than a delegated var, because DeleteConfirmation
    // receives the state itself and clears it.
    val showDeleteDialog = remember(meeting.id) { mutableStateOf(false) }
    // Title reads this flag and flips it through the lambda passed to it; onEditTitle from the
    // action row sets it to true.
    var editingTitle by remember(meeting.id) { mutableStateOf(false) }
    // Either signal counts. The status can say TRANSCRIBING before any progress arrives, in which
    // case the body shows 0%.
    val transcribing = progress != null || meeting.status == Meeting.Status.TRANSCRIBING

    // Padding of 32 dp at the sides and 24 dp at top and bottom frames the whole screen, and
    // children stack from the top start.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title keeps the draft itself and reports only edit-mode changes, plus the final text to
        // onRename.
        Title(meeting, editingTitle, { editingTitle = it }, onRename)

        // Meta row: source, date, duration and language.
        val metaText = metaLine(
            meeting.origin,
            dateText,
            meeting.durationMs.takeIf { it > 0L }?.let { formatDuration(it) },
            meeting.transcript?.language?.let { nameForCode(it) },
        )
        // Duration reached metaLine as null when durationMs is 0 or less, and language as null
        // when there is no transcript or no language code. For durationMs = 0, formatDuration is
        // never called.
        Text(metaText, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))

        // With hideFillers on, the header gets the meeting without filler words.
        val view = if (hideFillers) TranscriptCleaner.cleanMeeting(meeting) else meeting
        // Writes the delegated editingTitle, so the next composition shows Title in edit mode.
        val onEditTitle = { editingTitle = true }
        // Uses editCount from this composition. With 3 edited utterances the click only opens the
        // dialog; with 0 it calls onTranscribe at once.
        val onTranscribeClick = {
            if (editCount > 0) {
                showRetranscribeDialog = true
            } else {
                onTranscribe()
            }
        }
        // Only raises the flag; onDelete runs later from the dialog's confirm button.
        val onDeleteClick = { showDeleteDialog.value = true }

        // The header receives the filler-free view, while the body below receives the full meeting
        // plus the hideFillers flag.
        Actions(view, notes, dateText, transcribing, canDelete, platform, onEditTitle, onTranscribeClick, onDeleteClick)

        Spacer(Modifier.height(16.dp))
        // Divider between the header and the body.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline)

        // Takes the rest of the screen below the divider and aligns the chosen body to its top
        // start.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Branches are tried top to bottom: queued, transcribing, pending, failed, then the
            // ready transcript for any other status.
            when {
                // This branch must stay above the transcribing one, because transcribing is true
                // whenever progress is non-null. Progress reported for a meeting whose status
                // isn't TRANSCRIBING means it is queued behind another.
                progress != null && meeting.status != Meeting.Status.TRANSCRIBING -> {
                    // Shows a simple queue notice if the meeting isn't currently being transcribed
                    StatusMessage("Waiting to transcribe", "Another meeting is being transcribed first.")
                }
                // Reached only when the status is TRANSCRIBING, with or without progress. The
                // percent text truncates, so 0.427f shows 42%.
                transcribing -> {
                    // Shows progress if this one is being processed — percent from 0–100 scale.
                    StatusMessage("Transcribing", "${((progress ?: 0f) * 100).toInt()}%") {
                        // The bar takes the raw fraction from 0 to 1, not the percentage shown
                        // above it.
                        LinearProgressIndicator(progress = { progress ?: 0f })
                    }
                }
                // This is reached only with no progress and a status other than TRANSCRIBING.
                // Without any messages, it falls back to a generic line.
                meeting.status == Meeting.Status.PENDING -> {
                    // Shows the latest status message, or a generic one
                    StatusMessage("Not transcribed yet", meeting.captureWarnings.lastOrNull() ?: "The audio is saved and ready to transcribe.") {
                        // This button calls onTranscribe directly and skips the edit check done by
                        // onTranscribeClick.
                        Button(onClick = onTranscribe) { Text("Transcribe") }
                    }
                }
                meeting.status == Meeting.Status.FAILED -> {
                    // A failed meeting offers both retrying and importing.
                    Failed(meeting, onTranscribe, onImport)
                }
                else -> {
                    // Its speaker callback sets namingSpeaker, which composes the naming sheet
                    // after the column; the other callbacks pass straight through.
                    ReadyBody(
                        meeting,
                        notes,
                        platform,
                        onToggleActionItem,
                        { namingSpeaker = it },
                        onSaveLines,
                        onReplaceOne,
                        onReplaceAll,
                        hideFillers,
                        aiSummary,
                        onSummarise,
                        onRemoveSummary,
                    )
                }
            }
        }
    }

    // Asks for a name for the chosen speaker, offering the names already known.
    namingSpeaker?.let { spk ->
        val all = meeting.speakerNames.values.toList() + savedVoiceNames
        // The meeting's own speaker names come first, then the saved voice names. Dismissing
        // clears namingSpeaker, which closes the dialog.
        NameVoiceSheet(meeting, spk, all, rememberVoices, { name -> onNameVoice(spk, name) }, { namingSpeaker = null })
    }

    // Re-transcribe confirmation
    if (showRetranscribeDialog) {
        // The edit count shown is the one read at this composition.
        AlertDialog(
            onDismissRequest = { showRetranscribeDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showRetranscribeDialog = false
                    onTranscribe()
                }) { Text("Re-transcribe") }
            },
            dismissButton = {
                TextButton(onClick = { showRetranscribeDialog = false }) { Text("Cancel") }
            },
            title = { Text("Re-transcribe this meeting?") },
            text = { Text("Your $editCount edits to the transcript will be lost.") },
        )
    }

    // Delete confirmation
    if (showDeleteDialog.value) {
        // The dialog is closed before onDelete runs, so it doesn't stay open over whatever the
        // deletion leads to.
        DeleteConfirmation(meeting, onDelete, showDeleteDialog)
    }
}
