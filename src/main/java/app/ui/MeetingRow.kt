/*
 * One clickable entry of the meeting library list. It stacks the title, the creation text and a
 * status line, which is either the recording label or a progress bar, on a rounded background that
 * is tinted when selected.
 */
package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lannotro.murmur.meeting.Meeting

/**
 * One row of the library list: the title and [created] time, then "Recording" while [active], else
 * a bar while [progress] is known. A [selected] row is tinted.
 */
@Composable
fun MeetingRow(
    meeting: Meeting,
    selected: Boolean,
    active: Boolean,
    progress: Float?,
    created: String,
    onClick: () -> Unit,
) {
    // Modifier order matters: the outer padding insets the row from the list edge, clip shapes
    // both the tint and the click ripple to VnShapes.medium, and the inner padding then spaces the
    // text inside that shape.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .clip(VnShapes.medium)
            .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.14f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("meeting-${meeting.id}"),
    ) {
        // Long titles stay on one line and end in an ellipsis, so every row keeps the same height.
        Text(
            meeting.title,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(created, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Recording wins over progress: while active is true, no bar is drawn even when progress
        // is known.
        if (active) {
            Text("Recording", color = MurmurPulse.extended.record, style = MaterialTheme.typography.labelMedium)
        } else if (progress != null) {
            // The gap is only added with the bar, so rows without one stay compact.
            Spacer(Modifier.height(6.dp))
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
        }
    }
}
