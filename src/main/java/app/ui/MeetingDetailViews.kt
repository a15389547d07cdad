/*
 * Shared building blocks of the meeting detail screen: a centred status block for empty or waiting
 * states, the meta line text, a progress bar and the transcript list. The transcript list bundles
 * its many inputs into one UtteranceLineContent for each composition. Each lazy row then asks that
 * object to draw one utterance by index, between a top and a bottom spacer item.
 */
package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.MeetingTranscript
import com.lannotro.murmur.meeting.TextMatch

/** A centred status block: a heading, a body line and optional actions below them. */
@Composable
internal fun StatusMessage(
    heading: String,
    body: String,
    content: @Composable () -> Unit = {},
) {
    // Fills all the space it gets and centres on both axes, so the block sits in the middle of an
    // otherwise empty pane, inset by 24dp.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(heading, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(
            body,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // This gap is drawn even when content is the empty default, so a message without actions
        // keeps the same spacing below it.
        Spacer(Modifier.height(16.dp))
        // The actions are laid out inside the same Column, so they stack under the body and are
        // centred like the text.
        content()
    }
}

/** The meta line under a meeting's title: origin, date, duration and language, " · "-joined. */
internal fun metaLine(
    origin: Meeting.Origin,
    date: String,
    duration: String?,
    language: String?,
): String = listOfNotNull(
    if (origin == Meeting.Origin.RECORDING) "Recording" else "Imported",
    date,
    duration,
    language,
).joinToString(" · ")

/** A plain progress bar for a value from 0 to 1. */
@Composable
internal fun progressBar(progress: Float) {
    // The lambda form of progress is read when the indicator draws.
    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
}

/**
 * The transcript's lines: a leading spacer, then one row per utterance, so row indices are one
 * ahead of utterance indices.
 */
@Composable
internal fun renderTranscriptList(
    listState: LazyListState,
    transcript: MeetingTranscript,
    hideFillers: Boolean,
    findVisible: Boolean,
    editing: Boolean,
    pendingSeekLine: Int?,
    activeIndex: Int?,
    meeting: Meeting,
    onName: (voice: Int) -> Unit,
    player: RecordingSession?,
    matches: List<TextMatch>,
    current: TextMatch?,
    editBuffer: SnapshotStateMap<Int, String>,
) {
    // The find, edit and selection flags are wrapped as state objects here, in the shape
    // UtteranceLineContent takes; the other inputs pass through unchanged.
    val lines = UtteranceLineContent(
        lines = transcript.utterances,
        hideFillers = hideFillers,
        playingLine = activeIndex,
        findVisible = mutableStateOf(findVisible),
        editing = mutableStateOf(editing),
        selectedLine = mutableStateOf(pendingSeekLine),
        transcript = transcript,
        meeting = meeting,
        player = player,
        findMatches = matches,
        currentMatch = current,
        onNameVoice = onName,
        editedTexts = editBuffer,
    )
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
        item(content = MeetingDetailComposables.spacerTop)
        // One lazy item per utterance; the index the items block hands over counts from zero over
        // utterances only, so it goes to renderLine unchanged.
        items(transcript.utterances.size) { lines.renderLine(this, it) }
        item(content = MeetingDetailComposables.spacerBottom)
    }
}
