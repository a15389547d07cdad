/*
 * Holds the small pieces behind the detail screen's actions: the delete confirmation, the buttons
 * shown after a failed transcription, a single-line title field, the clipboard copy and the copy
 * button's label. DeleteConfirmation and copyMeetingText both work on MutableState passed in by
 * the caller, so the caller decides when the dialog shows and when "Copied" resets. The failure
 * buttons only forward clicks to the callbacks they are given. The correction notice builds its
 * sentence from a count alone and reads no state.
 */
package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.lannotro.murmur.Platform
import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.MeetingExporter

/**
 * Warns that transcribing again discards the lines the user corrected.
 */
@Composable
private fun CorrectionNotice(
    savedCorrections: Int,
) {
    // Exactly one gives "1 line"; any other count, zero included, uses the plural form.
    Text(
        "You corrected " + (if (savedCorrections == 1) "1 line" else "$savedCorrections lines") +
            " of this transcript. Transcribing again replaces the whole transcript, corrections included.",
    )
}

/**
 * Picks one of three texts: for recordings, for other meetings whose audio was copied, and for the
 * rest. Each one quotes the meeting title.
 */
@Composable
internal fun DeleteConfirmation(
    meeting: Meeting,
    onConfirm: () -> Unit,
    showDialog: MutableState<Boolean>,
) {
    // Dismissing from outside only closes the dialog; onConfirm is never called.
    AlertDialog(
        onDismissRequest = { showDialog.value = false },
        title = MeetingDetailComposables.deleteMeetingQuestion,
        text = {
            Text(
                when {
                    // Recordings are checked first, so audioCopied only picks the wording for
                    // imported meetings.
                    meeting.origin == Meeting.Origin.RECORDING ->
                        "“${meeting.title}” and its recording will be removed from this computer. This cannot be undone."
                    meeting.audioCopied ->
                        "The transcript of “${meeting.title}” and Murmur's copy of its audio will be removed. The original file is not touched."
                    else ->
                        "The transcript of “${meeting.title}” will be removed. Your original audio file is not touched."
                },
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    showDialog.value = false
                    onConfirm()
                },
                modifier = Modifier.testTag("confirm-delete"),
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) {
                // Its click closes the dialog before onConfirm runs.
                MeetingDetailComposables.deleteLabel(this)
            }
        },
        dismissButton = {
            TextButton(onClick = { showDialog.value = false }) {
                // Cancel clears the flag in the same way as a dismiss from outside.
                MeetingDetailComposables.cancelLabel(this)
            }
        },
    )
}

/**
 * Failed passes isImport as hasFile, so an imported meeting gets two buttons and a recording gets
 * one.
 */
@Composable
internal fun FailedActions(
    hasFile: Boolean,
    onTryAgain: () -> Unit,
    onImportAnother: () -> Unit,
) {
    // The two buttons in the file branch sit 12 dp apart.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Both branches tag their retry button "retry", so tests find it whether or not a file is
        // attached.
        if (hasFile) {
            // With a file, retry is the secondary action and importing another file is the primary
            // one.
            OutlinedButton(
                onClick = onTryAgain,
                modifier = Modifier.testTag("retry"),
            ) {
                MeetingDetailComposables.tryAgainSecondaryLabel(this)
            }
            Button(
                onClick = onImportAnother,
                modifier = Modifier.testTag("import-another"),
            ) {
                MeetingDetailComposables.importAnotherFileLabel(this)
            }
        } else {
            // Without a file, retry is the only action and uses the no-audio label.
            Button(
                onClick = onTryAgain,
                modifier = Modifier.testTag("retry"),
            ) {
                MeetingDetailComposables.tryAgainLabel(this)
            }
        }
    }
}

/**
 * The field holds no text of its own. The caller keeps the draft, gets each edit through
 * onDraftChange, and gets onDone from the keyboard Done key.
 */
@Composable
private fun TitleField(
    draft: String,
    onDraftChange: (String) -> Unit,
    onDone: () -> Unit,
) {
    // singleLine with ImeAction.Done makes the keyboard offer Done instead of inserting a newline.
    OutlinedTextField(
        value = draft,
        onValueChange = onDraftChange,
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
    )
}

// Hands the exported meeting text to the platform and flags it as copied.
internal fun copyMeetingText(
    platform: Platform,
    meeting: Meeting,
    dateLabel: String,
    notes: MeetingNotes?,
    copied: MutableState<Boolean>,
) {
    // The day label comes from the platform's formatter, so the exported text follows its locale.
    val text = MeetingExporter.toText(meeting, dateLabel, notes, platform::formatTimestamp)
    // If copyToClipboard throws, the line below is never reached and the label keeps saying "Copy
    // text".
    platform.copyToClipboard(text)
    // Set only after the copy returns; CopyButtonLabel reads this flag to show "Copied".
    copied.value = true
}

/**
 * Takes the flag's current value rather than the state, so it changes only when its caller
 * recomposes with a new value.
 */
@Composable
internal fun CopyButtonLabel(
    copied: Boolean,
) {
    // Nothing here resets the flag, so the label stays "Copied" until the caller clears it.
    Text(if (copied) "Copied" else "Copy text")
}
