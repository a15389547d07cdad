/*
 * Draws two parts of the detail screen: the failure body with its retry and import buttons, and
 * the title that turns into an inline rename field. The caller owns edit mode through editing and
 * onEditingChange. The draft text lives here and is remembered per meeting id and mode. Save and
 * the keyboard Done key both run one commit lambda, which passes the draft to onRename and then
 * leaves edit mode.
 */
package app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import com.lannotro.murmur.meeting.Meeting

// Title area of the meeting detail screen: the failure notice shown when
// transcription fails, and the title row that switches between a static
// heading and an inline rename field.
@Composable
internal fun Failed(meeting: Meeting, onRetry: () -> Unit, onImport: () -> Unit) {
    // isImport also becomes hasFile for FailedActions, so the origin decides both the hint and the
    // buttons.
    val isImport = meeting.origin == Meeting.Origin.IMPORT
    // With error null on an imported meeting, the body is the generic sentence followed by the
    // WAV, MP3 or M4A hint.
    val message = buildString {
        // Falls back to a generic message when the meeting has no error text.
        append(meeting.error ?: "Something went wrong while transcribing.")
        // The format hint is added only for imported meetings.
        if (isImport) append(" If the file plays in other apps, save it as WAV, MP3 or M4A and import that.")
    }
    StatusMessage(heading = "Transcription failed", body = message) { FailedActions(isImport, onRetry, onImport) }
}

@Composable
internal fun Title(
    meeting: Meeting,
    editing: Boolean,
    onEditingChange: (Boolean) -> Unit,
    onRename: (String) -> Unit,
) {
    // The edited text is reset whenever the meeting or the editing mode changes.
    val draftState = remember(meeting.id, editing) { mutableStateOf(meeting.title) }
    // Assigning draft writes draftState, so each keystroke recomposes the field with the new text.
    var draft by draftState
    if (editing) {
        // Keyed on draftState rather than draft, so the lambda survives typing and reads the
        // latest draft through the delegate when it runs. It renames first, then leaves edit mode.
        val commit: () -> Unit = remember(onRename, draftState, onEditingChange) {
            { onRename(draft).also { onEditingChange(false) } }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the field the row's spare width and leaves Save and Cancel at their
            // natural size.
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.weight(1f).testTag("title-field"),
                singleLine = true,
                textStyle = MaterialTheme.typography.titleLarge,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { commit() }),
            )
            // Shares commit with the keyboard Done action, so both paths rename and exit the same
            // way.
            TextButton(onClick = commit, modifier = Modifier.testTag("save-title")) {
                MeetingDetailComposables.saveLabel(this)
            }
            // Cancel only leaves edit mode. The editing key change discards the draft, so it
            // starts again from meeting.title next time.
            TextButton(onClick = { onEditingChange(false) }) { MeetingDetailComposables.cancelDialogLabel(this) }
        }
    } else {
        // A click only asks the caller to enter edit mode. The field appears once editing comes
        // back true, with the draft reset to the title.
        Text(
            text = meeting.title,
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier.clickable { onEditingChange(true) }.testTag("title"),
        )
    }
}
