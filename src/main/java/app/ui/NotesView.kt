/*
 * Builds the notes tab as a single LazyColumn. It starts with an optional AI summary section
 * driven by AiSummaryUi and the meeting's stored summary, then the key points, then the action
 * items split into due lanes. Every tappable line reports a transcript time through
 * onOpenTranscript, and each checkbox reports an action item's key through onToggleActionItem. The
 * view keeps no state of its own, so the caller's nowMs alone decides which lane an item falls in.
 */
package app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lannotro.murmur.Platform
import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.formatClock
import com.lannotro.murmur.meeting.speakerLabel

/**
 * The notes tab: the AI summary part, the key points, and the action items by [DueBucket] with a
 * done checkbox. A tap on a point or an item opens the transcript at its line.
 */
@Composable
internal fun notesView(
    meeting: Meeting,
    notes: MeetingNotes,
    platform: Platform,
    nowMs: Long,
    onToggleActionItem: (String) -> Unit,
    onOpenTranscript: (Long) -> Unit,
    aiSummary: AiSummaryUi?,
    onSummarise: () -> Unit,
    onRemoveSummary: () -> Unit,
) {
    // Undated items count as later; "soon" is the coming week. Done items go last in each lane.
    val lanes = notes.actionItems.sortedWith(SelectedFirstComparator(meeting.doneActionItems)).groupBy {
        // With nowMs at 0, an item due in 3 days goes to SOON, one due 1 ms ago to OVERDUE, and
        // one due in 8 days or with no date to LATER. An item due exactly 7 days ahead, or exactly
        // now, is still SOON. groupBy keeps encounter order, so each lane keeps the sort applied
        // just before it.
        val due = it.dueAtMs
        when {
            due == null || due > nowMs + 7 * 86_400_000L -> DueBucket.LATER
            due < nowMs -> DueBucket.OVERDUE
            else -> DueBucket.SOON
        }
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // When aiSummary is null, the whole summary section, buttons and spacer included, is left
        // out.
        if (aiSummary != null) {
            item { Heading("AI summary") }
            // The stored summary stays on screen whenever the section shows, even while a new run
            // is in progress.
            meeting.aiSummary?.let { summary ->
                item { Text(summary.overview, style = MaterialTheme.typography.bodyMedium) }
                // Decisions, action items and open questions are merged into one bulleted list
                // with no subheadings of their own.
                items(summary.decisions + summary.actionItems + summary.openQuestions) { point ->
                    // A point cites its lines by their times; a tap opens the transcript at the first.
                    val starts = point.lines.mapNotNull { meeting.transcript?.utterances?.getOrNull(it)?.startMs }
                    // point.lines holds utterance indexes. Indexes outside the transcript, or a
                    // missing transcript, yield no time. At most the first three times are listed
                    // in brackets after the text, and the tap always goes to the first. A point
                    // with no usable time is not clickable.
                    Text(
                        "• ${point.text}" + if (starts.isEmpty()) "" else starts.take(3).joinToString(", ", " (", ")", transform = ::formatClock),
                        Modifier.clickable(enabled = starts.isNotEmpty()) { onOpenTranscript(starts.first()) },
                    )
                }
            }
            // While a run exists, its stage line and progress bar show here, and the download
            // notice below is hidden.
            aiSummary.run?.let { run ->
                item {
                    Text(
                        when (run.stage) {
                            SummaryRun.Stage.DOWNLOADING -> "Downloading the summary model…"
                            SummaryRun.Stage.QUEUED -> "Waiting for another summary…"
                            SummaryRun.Stage.WRITING -> "Writing the summary…"
                        },
                    )
                }
                item { progressBar(run.progress) }
            }
            // Shown only when the model is missing and no run is going. A null tier means no model
            // fits, and the summarise button is then disabled as well.
            if (!aiSummary.installed && aiSummary.run == null) {
                item {
                    // The size is in decimal megabytes with the remainder dropped, so
                    // 1_500_000_000 bytes reads 1500 MB.
                    Text(
                        aiSummary.tier?.let { "Writing a summary first downloads the ${it.label} model (${it.bytes / 1_000_000} MB)." }
                            ?: "No summary model fits this computer's memory.",
                    )
                }
            }
            // An error message is shown in addition to any run or notice above it, not in place of
            // them.
            aiSummary.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The button's wording and whether Remove appears follow the stored summary,
                    // not the state of any run.
                    val label = if (meeting.aiSummary == null) NotesViewSingletons.writeSummaryText else NotesViewSingletons.writeAgainText
                    // Disabled while a run is going, so a second summary cannot be started on top
                    // of it, and also when no tier fits.
                    OutlinedButton(onClick = onSummarise, enabled = aiSummary.run == null && aiSummary.tier != null, content = label)
                    if (meeting.aiSummary != null) TextButton(onClick = onRemoveSummary, content = NotesViewSingletons.removeText)
                }
            }
            // Separates the summary section from the key points below it.
            item(content = NotesViewSingletons.itemSpacerLarge)
        }
        // With no key points, the heading is skipped and items() adds nothing.
        if (notes.keyPoints.isNotEmpty()) item { Heading("Key points") }
        items(notes.keyPoints) { point ->
            Text("• ${point.text}", Modifier.clickable { onOpenTranscript(point.startMs) })
            // Called with the item scope as its receiver, so each point is followed by the small
            // spacer.
            NotesViewSingletons.itemSpacerSmall(this)
        }
        // Looping over the enum rather than the map fixes the lanes to the enum's declaration
        // order. A lane with no items gets no spacer and no heading.
        DueBucket.entries.forEach { bucket ->
            val lane = lanes[bucket] ?: return@forEach
            item(content = NotesViewSingletons.itemSpacerLarge)
            // The LATER lane, which also holds undated items, is headed plainly "Action items".
            item { Heading(when (bucket) { DueBucket.OVERDUE -> "Overdue"; DueBucket.SOON -> "Due soon"; DueBucket.LATER -> "Action items" }) }
            items(lane) { action ->
                val key = ActionItemExtractor.keyOf(action)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The checked state comes from doneActionItems alone, and the new value from
                    // the checkbox is ignored. Flipping the item is left to the caller.
                    Checkbox(checked = key in meeting.doneActionItems, onCheckedChange = { onToggleActionItem(key) })
                    // The owner is worded as in the copied text: for you, for a named voice, for others, shared.
                    val owner = when (action.assignee) {
                        Assignee.YOU -> " · for you"
                        // A named owner voice is worded through speakerLabel with the meeting's
                        // names. An OTHERS item without an owner voice reads "for others".
                        Assignee.OTHERS -> " · for ${action.ownerVoice?.let { speakerLabel(null, it, meeting.speakerNames) } ?: "others"}"
                        Assignee.EVERYONE -> " · shared"
                        null -> ""
                    }
                    Text(
                        action.text + owner + action.dueAtMs?.let { " · due ${platform.formatTimestamp(it)}" }.orEmpty(),
                        Modifier.clickable { onOpenTranscript(action.sourceStartMs) },
                    )
                }
            }
        }
    }
}

/** A section heading of the notes tab. */
@Composable
private fun Heading(text: String) {
    // All section headings in this tab share this one style.
    Text(text, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
}
