/*
 * Renders a meeting's detail body once a transcript exists: recorded notes, permission fixes for
 * missing sources, the people strip, a playback bar, and then either a notes pane or a transcript
 * pane with find, replace and line editing. Find, edit, tab and seek state is remembered per
 * meeting id, so opening another meeting starts fresh. The player's state flow gives the active
 * line index, which drives auto-scroll and highlighting. Jumping from notes switches to the
 * transcript tab, starts or seeks playback, then scrolls once the target line resolves.
 */
package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.lannotro.murmur.Platform
import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.MeetingRecorder
import com.lannotro.murmur.meeting.TextMatch
import com.lannotro.murmur.meeting.TranscriptEditor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Clock

@Composable
internal fun ReadyBody(
    meeting: Meeting,
    notes: MeetingNotes?,
    platform: Platform,
    onToggleActionItem: (itemId: String) -> Unit,
    onName: (voice: Int) -> Unit,
    onSaveLines: (Map<Int, String>) -> Unit,
    onReplaceOne: (TextMatch, String) -> Unit,
    onReplaceAll: (String, String, Boolean) -> Unit,
    hideFillers: Boolean,
    aiSummary: AiSummaryUi?,
    onSummarise: () -> Unit,
    onRemoveSummary: () -> Unit,
) {
    // With no transcript nothing is drawn and none of the state below is created.
    val transcript = meeting.transcript ?: return
    val id = meeting.id

    // remember(id) ties each of these to the meeting, so switching meetings resets editing, find
    // text, case flag and match cursor to their defaults.
    var editing by remember(id) { mutableStateOf(false) }
    // Per-meeting buffer of edited lines.
    val editBuffer = remember(id) { mutableStateMapOf<Int, String>() }
    var showFind by remember(id) { mutableStateOf(false) }
    var query by remember(id) { mutableStateOf("") }
    var replacement by remember(id) { mutableStateOf("") }
    var caseSensitive by remember(id) { mutableStateOf(false) }
    var matchCursor by remember(id) { mutableStateOf(0) }

    // Matches are recomputed only when the transcript, query or case flag changes; each match
    // carries the line index used for scrolling.
    val matches = remember(transcript, query, caseSensitive) {
        TranscriptEditor.findMatches(transcript, query, caseSensitive)
    }
    // The cursor is clamped here rather than reset: cursor 5 with 3 matches shows matches[2], and
    // with no matches lastIndex -1 becomes 0 and getOrNull gives null.
    val current = matches.getOrNull(matchCursor.coerceAtMost(matches.lastIndex.coerceAtLeast(0)))

    // Keyed on the meeting only, so the buffer is handed to onSaveLines once per meeting.
    DisposableEffect(id) { MeetingDetailHelpers.saveEditsOnDispose(editBuffer, onSaveLines, this) }

    // The notes tab is offered only when a notes object exists and it has content or an AI
    // summary; notes!! in the NOTES branch relies on this.
    val hasNotes = notes != null && (!notes.isEmpty || aiSummary != null)
    // The starting tab is picked once per meeting; if hasNotes later turns false, the when below
    // still falls back to the transcript.
    var selectedTab by remember(id) {
        mutableStateOf(
            if (hasNotes) {
                DetailTab.NOTES
            } else {
                DetailTab.TRANSCRIPT
            },
        )
    }

    // Seek target line handed to the transcript list; reset per meeting.
    var pendingSeekLine by remember(id) { mutableStateOf<Int?>(null) }

    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Captured once for the life of this composable, not per meeting, and handed to the notes view
    // as its notion of now.
    val nowMs = remember { Clock.System.now().toEpochMilliseconds() }

    // Playback is offered only when the meeting's audio is available; a null player hides the bar
    // and turns seeks into tab switches only.
    val player = platform.player?.takeIf { meeting.isAvailable }
    // Without a player a remembered idle flow stands in, so collectAsState always has a source
    // and the same flow survives recomposition.
    val state by (player?.state
        ?: remember { MutableStateFlow<TranscriptionState>(TranscriptionState.Idle) }).collectAsState()
    // A session counts only if it belongs to this meeting, so another meeting's playback gives no
    // active line here.
    val active = state as? TranscriptionState.Active
    val own = active?.takeIf { it.meetingId == meeting.id }
    // The active line is the last utterance starting at or before the playback position; it is
    // null when idle or when another meeting plays.
    val activeIndex = own?.let { UtteranceLookup.indexAtOrBefore(transcript.utterances, it.positionMs) }

    // Recomputed only when the meeting value changes.
    val missingSources = remember(meeting) { MeetingRecorder.missingSources(meeting) }

    // Tied to this meeting and its playback session; disposed when either
    // changes or the screen leaves.
    DisposableEffect(id, player) { MeetingDetailHelpers.pausePlaybackOnDispose(player, meeting, this) }

    // While this meeting plays, keep its current line in view on the transcript tab.
    LaunchedEffect(activeIndex, selectedTab) {
        // No active line means there is nothing to follow.
        val line = activeIndex ?: return@LaunchedEffect
        if (own?.playing == true && selectedTab == DetailTab.TRANSCRIPT) {
            val visible = listState.layoutInfo.visibleItemsInfo.map { it.index }
            if ((line + 1) !in visible) {
                listState.animateScrollToItem(line + 1) // +1 skips the list's leading item
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Shown whole, regardless of the hide-fillers toggle.
        meeting.notes.forEach { line ->
            Spacer(Modifier.height(10.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = VnShapes.medium,
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Text(
                    text = line,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // Only permissions for the sources missing from this recording.
        platform.permissions
            .filter { it.source in missingSources }
            .forEach { perm ->
                Spacer(Modifier.height(6.dp))
                // Each permission gets its own fix row that asks the platform to request that
                // permission.
                PermissionFix(perm, { platform.onRequestPermission(perm) })
            }

        // An empty transcript shows only this message: no people, player, tabs or find.
        if (transcript.isEmpty) {
            StatusMessage(
                "No speech found",
                "The audio was readable, but nothing in it was recognised as speech.",
            )
        } else {
            if (transcript.voices.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                PeopleStrip(
                    meeting = meeting,
                    onName = onName,
                )
            }

            if (player != null) {
                Spacer(Modifier.height(12.dp))
                // The bar gets the collected state so it redraws with each playback update.
                PlaybackBar(meeting = meeting, player = player, state = state)
            }
            if (hasNotes) {
                Spacer(Modifier.height(14.dp))
                MeetingTabs(selectedTab) { selectedTab = it }
            }
            Spacer(Modifier.height(10.dp))
            // Without the tab row only the transcript can be reached, whatever tab was chosen.
            when (if (hasNotes) selectedTab else DetailTab.TRANSCRIPT) {
                // Tapping a timestamp in the notes calls onOpenTranscript with its offset in the
                // audio.
                DetailTab.NOTES -> notesView(
                    meeting = meeting,
                    notes = notes!!,
                    platform = platform,
                    nowMs = nowMs,
                    onToggleActionItem = onToggleActionItem,
                    onOpenTranscript = { offset ->
                        // Start playback only if this meeting is not already the active session.
                        // Without a player only the tab switch and the scroll apply.
                        val session = player?.state?.value
                        if (session !is TranscriptionState.Active ||
                            session.meetingId != meeting.id
                        ) {
                            // playMeeting already gets the offset, but seekTo follows in every
                            // case so an already active session also jumps.
                            player?.playMeeting(meeting.id, meeting.audioPath, offset)
                        }
                        player?.seekTo(offset)
                        selectedTab = DetailTab.TRANSCRIPT
                        scope.launch {
                            // Waits up to 2,000 ms for a non-null line index at the offset; on
                            // timeout line is null and no scroll happens, though the tab switch
                            // stays.
                            val line = withTimeoutOrNull(2_000) {
                                snapshotFlow {
                                    UtteranceLookup.indexAtOrBefore(
                                        transcript.utterances, offset,
                                    )
                                }.first { it != null }
                            }
                            // The +1 again skips the list's leading item.
                            if (line != null) listState.animateScrollToItem(line + 1)
                        }
                    },
                    aiSummary = aiSummary,
                    onSummarise = onSummarise,
                    onRemoveSummary = onRemoveSummary,
                )

                DetailTab.TRANSCRIPT -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
            // Scrolls to the current match only while the find bar is open; it re-runs when the
            // cursor moves to a different match.
            LaunchedEffect(current, showFind) {
                current?.let { if (showFind) listState.animateScrollToItem(it.line + 1) }
            }

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Find is hidden while editing, so matches are never shown against half-edited
                // lines.
                if (!editing) {
                    TextButton(
                        onClick = { showFind = !showFind },
                        modifier = Modifier.testTag("find-toggle"),
                    ) { Text(if (showFind) "Done" else "Find") }
                }
                // Edit flips editing on; Save hands the buffer over before flipping it off.
                TextButton(
                    onClick = {
                        if (editing) {
                            // Saving hands a copy of the buffer over and empties it, so leaving
                            // the meeting saves nothing twice, and closes find so it is not
                            // reopened on stale text.
                            onSaveLines(editBuffer.toMap())
                            editBuffer.clear()
                            showFind = false
                        }
                        editing = !editing
                    },
                    modifier = Modifier.testTag("edit-toggle"),
                ) { Text(if (editing) "Save" else "Edit") }
                // The count comes from the transcript, so it grows only after edits are saved back
                // into it.
                if (transcript.editedUtteranceCount > 0) {
                    Spacer(Modifier.width(8.dp))
                    val n = transcript.editedUtteranceCount
                    // Singular and plural texts, e.g. 1 gives "1 line corrected", 3 gives "3 lines
                    // corrected".
                    Text(
                        text = if (n == 1) "1 line corrected" else "$n lines corrected",
                        modifier = Modifier.testTag("edited-count"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            if (showFind && !editing) {
                // Changing the query or case flag puts the cursor back on the first match.
                FindReplaceBar(
                    query = query,
                    onQuery = { query = it; matchCursor = 0 },
                    replacement = replacement,
                    onReplacement = { replacement = it },
                    matchCase = caseSensitive,
                    onMatchCase = { caseSensitive = it; matchCursor = 0 },
                    matches = matches.size,
                    current = current?.let { matches.indexOf(it) },
                    onPrevious = {
                        if (matches.isNotEmpty()) {
                            // Steps back with wrap-around: cursor 0 of 3 matches becomes (0 - 1 +
                            // 3) % 3 = 2.
                            matchCursor = (matchCursor - 1 + matches.size) % matches.size
                        }
                    },
                    onNext = {
                        if (matches.isNotEmpty()) {
                            // Steps forward with wrap-around: cursor 2 of 3 matches becomes 0.
                            matchCursor = (matchCursor + 1) % matches.size
                        }
                    },
                    onReplace = { current?.let { onReplaceOne(it, replacement) } },
                    onReplaceAll = { onReplaceAll(query, replacement, caseSensitive) },
                    onClose = { showFind = false },
                )
            }

            // The box lets the scrollbar sit over the list's right edge.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Text is selectable except while editing.
                val transcriptList: @Composable () -> Unit = {
                    renderTranscriptList(
                        listState = listState,
                        transcript = transcript,
                        hideFillers = hideFillers,
                        findVisible = showFind,
                        editing = editing,
                        pendingSeekLine = pendingSeekLine,
                        activeIndex = activeIndex,
                        meeting = meeting,
                        onName = onName,
                        player = player,
                        matches = matches,
                        current = current,
                        editBuffer = editBuffer,
                    )
                }
                // While editing the list is drawn outside a SelectionContainer, so text selection
                // does not compete with the edit fields.
                if (editing) {
                    transcriptList()
                } else {
                    SelectionContainer { transcriptList() }
                }
                // The scrollbar shares listState with the list, so it tracks every scroll,
                // including the automatic ones above.
                VerticalScrollbar(
                    state = listState,
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                )
            }
                }
            }
        }
    }
}

/** The text panes a meeting can be read through. */
internal enum class DetailTab(val label: String) {
    /**
     * Declaration order is the order tabs appear in, and ordinals double as tab indexes.
     */
    NOTES("Notes"),
    TRANSCRIPT("Transcript"),
}

@Composable
internal fun MeetingTabs(selected: DetailTab, onSelect: (DetailTab) -> Unit) {
    // selectedTabIndex uses the ordinal, which matches position only because tabs are drawn in
    // entries order below.
    TabRow(selectedTabIndex = selected.ordinal) {
        DetailTab.entries.forEach { tab ->
            Tab(
                selected = selected == tab,
                onClick = { onSelect(tab) },
                text = { Text(tab.label) },
            )
        }
    }
}
