/*
 * Renders the action row above a meeting: a copy button and an export dropdown when a transcript
 * exists and no work is running, plus a more-actions menu for rename, transcribe and delete. Three
 * pieces of remembered state drive it. Two flags open the dropdowns, and a copied flag, set by
 * copyMeetingText, switches the copy label until a LaunchedEffect clears it 1.5 s later. The
 * export menu gets the composition's coroutine scope and its own open flag, so it can run export
 * work and close itself. Each more-menu item closes its menu before calling the callback it was
 * given.
 */
package app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.lannotro.murmur.Platform
import com.lannotro.murmur.meeting.Meeting
import kotlinx.coroutines.delay

@Composable
internal fun Actions(
    meeting: Meeting,
    notes: MeetingNotes?,
    dateLabel: String,
    busy: Boolean,
    canDelete: Boolean,
    platform: Platform,
    onRename: () -> Unit,
    onTranscribe: () -> Unit,
    onDelete: () -> Unit,
) {
    // Tied to this call's place in the composition and cancelled when the row leaves it, so export
    // work launched on it stops with the screen.
    val scope = rememberCoroutineScope()

    // Unlike copied, the two menu flags are not keyed on the meeting, so an open menu stays open
    // if a different meeting is passed while this row stays composed.
    val exportOpen = remember { mutableStateOf(false) }
    val moreOpen = remember { mutableStateOf(false) }
    // Keyed on the meeting id so a pending "copied" state does not carry over when another meeting
    // is shown.
    val copied = remember(meeting.id) { mutableStateOf(false) }

    // reset the "copied" feedback
    LaunchedEffect(copied.value) {
        // The effect restarts only when the flag changes, so a second copy within the 1.5 s window
        // does not extend it; resetting to false restarts the effect with nothing to do.
        if (copied.value) {
            // If the row leaves the composition during this wait, the effect is cancelled and the
            // reset below does not run.
            delay(1500)
            copied.value = false
        }
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // copy + export pair only when transcribed
        if (meeting.transcript != null && !busy) {
            // The click builds the text when it runs, with the date label in the meta line.
            OutlinedButton(
                onClick = {
                    copyMeetingText(platform, meeting, dateLabel, notes, copied)
                },
            ) {
                // Reads the flag on each recomposition, so the label switches to "Copied" on copy
                // and back after the reset.
                CopyButtonLabel(copied.value)
            }

            // The Box anchors the dropdown to the button that opens it.
            Box(contentAlignment = Alignment.TopStart) {
                // Turns the chevron a half turn while the export menu is open.
                val chevron = animateFloatAsState(
                    targetValue = if (exportOpen.value) 180f else 0f,
                )
                // Clicking only sets the flag; the dropdown's dismiss request or its items clear
                // it. The test tag lets UI tests find this button.
                OutlinedButton(
                    onClick = { exportOpen.value = true },
                    modifier = Modifier.testTag("export"),
                    contentPadding = PaddingValues(start = 24.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
                ) {
                    // Gets the animated chevron State rather than its value, plus the button's
                    // RowScope, so the rotation is read inside the content.
                    MeetingDetailHelpers.ExportButtonContent(chevron, this)
                }
                // A tap outside the menu or a back press calls onDismissRequest, which clears the
                // flag the button set.
                DropdownMenu(expanded = exportOpen.value, onDismissRequest = { exportOpen.value = false }) {
                    // ExportMenuItems receives the composition scope for its export work and the
                    // flag that closes this menu.
                    MeetingDetailHelpers.ExportMenuItems(platform, scope, meeting, dateLabel, notes, exportOpen, this)
                }
            }
        }

        // This menu is composed in every state, busy or not, so delete stays reachable whenever
        // canDelete is true.
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedIconButton(
                onClick = { moreOpen.value = true },
                modifier = Modifier.testTag("more"),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) {
                MeetingDetailComposables.moreActionsIcon()
            }
            // With busy true and canDelete false, neither block below runs and the menu opens with
            // no items.
            DropdownMenu(expanded = moreOpen.value, onDismissRequest = { moreOpen.value = false }) {
                // Rename and transcribe are hidden while busy; delete depends only on canDelete.
                if (!busy) {
                    // Each item clears moreOpen before calling its callback, so the menu is
                    // already closing when the callback opens a dialog or the title field.
                    DropdownMenuItem(
                        onClick = { moreOpen.value = false; onRename() },
                        leadingIcon = { Icon(editIcon(), contentDescription = null) },
                        text = MeetingDetailComposables.renameLabel,
                        modifier = Modifier.testTag("rename"),
                    )
                    // When a transcript already exists, the same action is offered as a
                    // re-transcribe, with a refresh icon.
                    DropdownMenuItem(
                        onClick = { moreOpen.value = false; onTranscribe() },
                        leadingIcon = {
                            Icon(
                                if (meeting.transcript != null) refreshIcon() else textIcon(),
                                contentDescription = null,
                            )
                        },
                        text = { if (meeting.transcript != null) MeetingDetailComposables.transcribeAgainMenuLabel() else Text("Transcribe") },
                        modifier = Modifier.testTag("transcribe"),
                    )
                }
                // The red tint matches the error-coloured confirm button in DeleteConfirmation.
                if (canDelete) {
                    DropdownMenuItem(
                        onClick = { moreOpen.value = false; onDelete() },
                        leadingIcon = {
                            Icon(
                                trashIcon(),
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.error,
                            )
                        },
                        text = { MeetingDetailHelpers.DeleteMenuText(true) },
                        modifier = Modifier.testTag("delete"),
                    )
                }
            }
        }
    }
}
