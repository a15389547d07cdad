/*
 * Renders one transcript row inside a lazy list by choosing its displayed text, background tint
 * and test tag, then handing the line to utteranceRow. The find, editing and selection flags are
 * read through shared MutableState, so rows recompose when those flags change. The editor slot
 * receives the shared editedTexts map along with the line index.
 */
package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.MeetingTranscript
import com.lannotro.murmur.meeting.TextMatch
import com.lannotro.murmur.meeting.TranscriptCleaner
import com.lannotro.murmur.meeting.Utterance

/**
 * Row content for one transcript line.
 */
class UtteranceLineContent(
    private val lines: List<Utterance>,
    private val hideFillers: Boolean,
    private val playingLine: Int?,
    private val findVisible: MutableState<Boolean>,
    private val editing: MutableState<Boolean>,
    private val selectedLine: MutableState<Int?>,
    private val transcript: MeetingTranscript,
    private val meeting: Meeting,
    private val player: RecordingSession?,
    private val findMatches: List<TextMatch>,
    private val currentMatch: TextMatch?,
    private val onNameVoice: (Int) -> Unit,
    private val editedTexts: SnapshotStateMap<Int, String>
) {

    @Composable
    fun renderLine(scope: LazyItemScope, i: Int) {
        val u = lines[i]
        // Cleaned text is shown only while neither find nor editing is active
        val display = if (hideFillers && !findVisible.value && !editing.value) {
            // Example: with hideFillers on but editing active, the raw u.text is shown unchanged.
            TranscriptCleaner.clean(u.text)
        } else {
            u.text
        }
        // Skips the row entirely when the text to show is empty, so blank lines take up no space.
        if (display.isEmpty()) return

        // Selection takes priority over playback, so a line that is both selected and playing gets
        // the stronger 0.14 tint.
        val rowBg = when {
            selectedLine.value == i -> MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
            playingLine == i -> MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)
            else -> Color.Transparent
        }

        // The tag marks the playing row as line-playing instead of giving its index, so tests can
        // find that row without knowing i.
        Box(
            modifier = Modifier
                .clip(VnShapes.small)
                .background(rowBg)
                .padding(vertical = 2.dp)
                .testTag(if (playingLine == i) "line-playing" else "line-$i"),
            contentAlignment = Alignment.TopStart
        ) {
            // The copy keeps every other utterance field and swaps in the displayed text.
            val line = u.copy(text = display)
            // Highlighting reads u.text, which equals the shown text whenever find is visible, so
            // match ranges line up. Tap and play stay null without a voice or a player.
            utteranceRow(
                line = line,
                edited = u.edited,
                speakerName = meeting.speakerNameFor(u),
                color = u.speakerColor(meeting.speakerNames),
                onLineTap = u.voice?.let { v -> { onNameVoice(v) } },
                onPlay = player?.let { UtteranceActionRunnable(it, meeting, u) },
                highlight = if (findVisible.value) highlighted(u.text, i, findMatches, currentMatch) else null,
                editor = if (editing.value) {
                    { UtteranceEditorComposable(i, editedTexts, u).Content() }
                } else {
                    // Outside editing mode no editor is passed; in editing mode each row builds an
                    // UtteranceEditorComposable from its index, the shared editedTexts map and the
                    // raw utterance.
                    null
                }
            )
        }
    }
}
