/*
 * Builds parts of a meeting detail screen: the Export button content, the export and overflow menu
 * items, and the results its DisposableEffect blocks return. Export items are filtered by what the
 * platform supports. A click on an export item first sets the export menu state to false and then
 * starts the export in the caller's coroutine scope. Each overflow item sets the more-menu state
 * to false before it calls the caller's action. The two dispose helpers wrap their inputs in
 * result objects for the effect's disposal.
 */
package app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.lannotro.murmur.Platform
import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.MeetingExporter.ExportFormat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal object MeetingDetailHelpers {

    @Composable
    internal fun ExportButtonContent(
        state: State<Float>,
        scope: RowScope,
    ) {
        Text("Export")
        Spacer(Modifier.width(6.dp))
        // The icon's content description is null, so the "Export" text beside it is what
        // accessibility services read. Its angle comes from getRotation on the State<Float>.
        Icon(
            exportIcon(),
            null,
            Modifier.size(18.dp).rotate(getRotation(state)),
        )
    }

    private fun dismissMenu(state: MutableState<Boolean>) {
        setExportMenuOpen(state, false)
    }

    @Composable
    private fun ExportFormatLabel(format: ExportFormat) {
        Text(format.label)
    }

    /**
     * The menu state is set before the coroutine starts, so it changes during the click itself,
     * even though exportMeeting runs later inside scope.launch. Each click builds a new
     * DayFormatDelegate from the platform.
     */
    private fun launchExport(
        platform: Platform,
        scope: CoroutineScope,
        state: MutableState<Boolean>,
        format: ExportFormat,
        meeting: Meeting,
        dateLabel: String,
        notes: MeetingNotes?,

    ) {
        setExportMenuOpen(state, false)
        val formatter = DayFormatDelegate(platform)
        scope.launch {
            exportMeeting(format, platform, meeting, dateLabel, notes, formatter)
        }
    }

    @Composable
    internal fun ExportMenuItems(
        platform: Platform,
        scope: CoroutineScope,
        meeting: Meeting,
        dateLabel: String,
        notes: MeetingNotes?,
        state: MutableState<Boolean>,
        columnScope: ColumnScope,
    ) {
        // Document formats are offered only where the platform supports them.
        val formats = ExportFormat.entries.filter { format ->
            !format.document || format in platform.exportFormats
        }
        // Each format gets its own remembered click lambda. The lambda's keys are the export
        // inputs, so a new meeting, date label or notes value gives a new lambda instead of one
        // that holds old values. For example, a format whose document flag is false is always
        // listed, while one whose flag is true is listed only if platform.exportFormats contains
        // it.
        formats.forEach { format ->
            val onClick = remember(platform, scope, format, meeting, dateLabel, notes) { {
                launchExport(platform, scope, state, format, meeting, dateLabel, notes,)
            } }
            // The test tag is built from the format's extension, so a format with extension "txt"
            // is tagged "export-txt".
            DropdownMenuItem(
                text = { ExportFormatLabel(format) },
                onClick = onClick,
                modifier = Modifier.testTag("export-${format.extension}"),
            )
        }
    }

    private fun showMenu(state: MutableState<Boolean>) {
        setMoreMenuOpen(state, true)
    }

    private fun hideMenu(state: MutableState<Boolean>) {
        setMoreMenuOpen(state, false)
    }

    /**
     * The menu flag is cleared before onRename runs, so the action starts with the menu already
     * marked closed.
     */
    private fun onRenameClick(onRename: () -> Unit, state: MutableState<Boolean>) {
        setMoreMenuOpen(state, false)
        onRename()
    }

    private fun onTranscribeAgainClick(onTranscribeAgain: () -> Unit, state: MutableState<Boolean>) {
        setMoreMenuOpen(state, false)
        onTranscribeAgain()
    }

    @Composable
    internal fun DeleteMenuText(dangerous: Boolean) {
        // Color.Unspecified lets Text use the surrounding content color, so only the dangerous
        // case is drawn in the theme's error color.
        Text(
            "Delete",
            color = if (dangerous) MaterialTheme.colorScheme.error else Color.Unspecified,
        )
    }

    private fun onDeleteClick(onDelete: () -> Unit, state: MutableState<Boolean>) {
        setMoreMenuOpen(state, false)
        onDelete()
    }

    @Composable
    private fun MoreMenuItems(
        onRename: () -> Unit,
        meeting: Meeting,
        isBusy: Boolean,
        onTranscribeAgain: () -> Unit,
        onDelete: () -> Unit,
        canDelete: Boolean,
        state: MutableState<Boolean>,
        columnScope: ColumnScope,
    ) {
        DropdownMenuItem(
            text = MeetingDetailComposables.renameLabel,
            onClick = remember(onRename) { { onRenameClick(onRename, state,) } },
            leadingIcon = null, trailingIcon = null,
            modifier = Modifier.testTag("rename"),
        )
        // Offered only when a transcript exists and nothing is running.
        if (meeting.transcript != null && meeting.isIdle() && !isBusy) {
            // This item appears only when all three conditions hold: a transcript is present,
            // meeting.isIdle() returns true, and isBusy is false.
            DropdownMenuItem(
                text = MeetingDetailComposables.transcribeAgainMenuLabel,
                onClick = remember(onTranscribeAgain) { { onTranscribeAgainClick(onTranscribeAgain, state,) } },
                leadingIcon = null, trailingIcon = null,
                modifier = Modifier.testTag("transcribe-again"),
            )
        }
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outline,
        )
        // A single flag, canDelete, controls both the error color and whether the item is enabled.
        // When it is false, the item is disabled and drawn in the default color.
        DropdownMenuItem(
            text = { DeleteMenuText(canDelete) },
            onClick = remember(onDelete) { { onDeleteClick(onDelete, state,) } },
            leadingIcon = null, trailingIcon = null,
            enabled = canDelete,
            modifier = Modifier.testTag("delete"),
        )
    }

    /**
     * Hands the buffer object itself, together with onSave, to MapSaveDisposable, which is
     * returned as the effect's dispose result.
     */
    internal fun saveEditsOnDispose(
        editBuffer: SnapshotStateMap<Int, String>,
        onSave: (Map<Int, String>) -> Unit,
        scope: DisposableEffectScope,
    ): DisposableEffectResult {
        return MapSaveDisposable(editBuffer, onSave)
    }

    /**
     * The player may be null, and it is passed on unchanged with the meeting to MeetingDisposable.
     */
    internal fun pausePlaybackOnDispose(
        player: RecordingSession?,
        meeting: Meeting,
        scope: DisposableEffectScope,
    ): DisposableEffectResult {
        return MeetingDisposable(player, meeting)
    }
}
