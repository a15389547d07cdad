/*
 * Draws one line of a transcript as a row. The start time sits in a fixed 64 dp column on the
 * left. To its right is a column with the speaker name and an edited mark on top, and below them
 * either the line's text or an editor that replaces it. Taps are enabled only for the callbacks
 * that are given, so the same row serves both a read-only transcript and an interactive one.
 */
package app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lannotro.murmur.meeting.Utterance
import com.lannotro.murmur.meeting.formatClock

/**
 * One transcript line: its start time (tap to play from it when [onPlay] is set), the speaker in
 * [color] (tap to name the voice when [onLineTap] is set), an "edited" mark, and the text, drawn
 * from [highlight] when given, or the [editor] in its place.
 */
@Composable
fun utteranceRow(
    line: Utterance,
    edited: Boolean,
    speakerName: String?,
    color: Color,
    onLineTap: (() -> Unit)?,
    onPlay: (() -> Unit)?,
    highlight: AnnotatedString?,
    editor: (@Composable () -> Unit)?,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.Top) {
        Text(
            formatClock(line.startMs),
            Modifier.width(64.dp).then(if (onPlay != null) Modifier.clickable(onClick = onPlay) else Modifier),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            fontFamily = MurmurPulse.mono,
        )
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A line without a speaker name shows no name at all. onLineTap is attached to the
                // name, so it can only be used when a name is present.
                if (speakerName != null) {
                    Text(
                        speakerName,
                        if (onLineTap != null) Modifier.clickable(onClick = onLineTap) else Modifier,
                        color = color,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                if (edited) {
                    Text(" · edited", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
            // An editor, when given, replaces the text entirely, and highlight is then ignored.
            if (editor != null) {
                editor()
            } else {
                // A given highlight is drawn instead of line.text. It is expected to carry the
                // text with its styling.
                Text(highlight ?: AnnotatedString(line.text), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
