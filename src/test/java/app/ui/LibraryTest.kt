/*
 * Drives the library view model against meeting files written straight into a temporary folder,
 * then checks both the live UI state and what a fresh start reads back from disk. setUp writes two
 * meetings as JSON before each test, and start() builds a new program over that folder, so a later
 * start() sees only what was saved. Saving happens asynchronously, so checks on stored meetings go
 * through eventually. Changes to the UI state made on the unconfined main dispatcher can be
 * checked at once.
 */
package app.ui

import com.lannotro.murmur.DesktopPlatform
import com.lannotro.murmur.Murmur
import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.MeetingExporter
import com.lannotro.murmur.meeting.MeetingTranscript
import com.lannotro.murmur.meeting.Speaker
import com.lannotro.murmur.meeting.TextMatch
import com.lannotro.murmur.meeting.TranscriptCleaner
import com.lannotro.murmur.meeting.Utterance
import com.lannotro.murmur.meeting.VoicePrint
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.serialization.json.Json

/** The library's jobs through the view model, over a data folder the way the start joins it. */
@OptIn(ExperimentalCoroutinesApi::class)
class LibraryTest {
    private val home = Files.createTempDirectory("murmur").toFile()
    /**
     * A one-hot voice vector shared by the meeting's voice print and the later matching check, so
     * a print carrying the same vector is the one that must match.
     */
    private val voice = listOf(1f, 0f, 0f)

    /**
     * Both OTHERS lines belong to speaker 1, the only voice print. The search, cleaning and
     * replace tests rely on the leading filler and on budget appearing in the transcript but not
     * in the title.
     */
    private val planning = Meeting(
        id = "m1", title = "Weekly planning", createdAt = 1_765_800_000_000, origin = Meeting.Origin.IMPORT,
        audioPath = "", status = Meeting.Status.READY,
        transcript = MeetingTranscript(
            listOf(
                Utterance(0, 4_000, "Um, good morning everyone.", Speaker.OTHERS, 1),
                Utterance(4_000, 9_000, "I will send the budget report by Friday.", Speaker.YOU),
                Utterance(9_000, 15_000, "The budget looks fine to me.", Speaker.OTHERS, 1),
            ),
            "en", 15_000, listOf(VoicePrint(1, Speaker.OTHERS, 10_000, voice)),
        ),
    )

    @BeforeTest
    fun setUp() {
        // Unconfined, so work the view model posts to the main dispatcher runs inline and its UI
        // state is current when each call returns.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        // m2 is pending and has no transcript, so only its title can match a search.
        for (meeting in listOf(planning, Meeting("m2", "Short call", 1_765_700_000_000, Meeting.Origin.RECORDING, "", Meeting.Status.PENDING))) {
            // Each meeting gets its own folder under meetings, named by its id, with its data in
            // meeting.json.
            File(home, "meetings/${meeting.id}").mkdirs()
            File(home, "meetings/${meeting.id}/meeting.json").writeText(Json.encodeToString(Meeting.serializer(), meeting))
        }
    }

    @AfterTest
    fun tearDown() {
        Dispatchers.resetMain()
        // Removes the whole data folder so no meeting carries into the next test.
        home.deleteRecursively()
    }

    /** Starts the program's parts over [home] again, as a restart does, with its view model. */
    private fun start(): MeetingViewModel = runBlocking {
        val murmur = Murmur(home, DesktopPlatform()).apply { load() }
        with(murmur) { MeetingViewModel(recorder, transcriber, settings, false, licensing, voices, updates, null, null, null, null) }
    }

    /**
     * Reads from the store rather than the UI state, so it reflects what was saved; the !! makes a
     * missing id fail the test.
     */
    private fun MeetingViewModel.meeting(id: String) = recorder.store.findMeeting(id)!!

    /** Runs [check] until it passes: the store saves on its own dispatcher, after the action returns. */
    private fun <T> eventually(check: () -> T): T {
        // Up to 100 tries 20 ms apart, about two seconds, with each failure swallowed; the final
        // call outside runCatching lets the real assertion error surface.
        repeat(100) { runCatching(check).onSuccess { return it }; Thread.sleep(20) }
        return check()
    }

    /**
     * The title Weekly planning lacks budget, so the BUDGET match must come from the transcript
     * and ignore case; the empty query brings both meetings back.
     */
    @Test
    fun searchNarrowsByTitleAndTranscriptAndClearingRestores() {
        val viewModel = start()
        assertEquals(2, viewModel.uiState.value.meetings.size)
        viewModel.setQuery("short")
        assertEquals(listOf("m2"), viewModel.uiState.value.meetings.map { it.id })
        viewModel.setQuery("BUDGET")
        assertEquals(listOf("m1"), viewModel.uiState.value.meetings.map { it.id })
        viewModel.setQuery("")
        assertEquals(2, viewModel.uiState.value.meetings.size)
    }

    @Test
    fun renameAndDeleteSurviveARestartAndAnEmptyNameChangesNothing() {
        val viewModel = start()
        // Names are trimmed, so the padded input becomes Planning; the blank rename next must
        // leave it unchanged, which the restart's single title confirms along with m2's deletion.
        viewModel.renameMeeting("m1", "  Planning  ")
        eventually { assertEquals("Planning", viewModel.meeting("m1").title) }
        viewModel.renameMeeting("m1", " ")
        viewModel.selectMeeting("m2")
        viewModel.deleteMeeting("m2")
        // Deleting the selected meeting must also clear the selection.
        eventually { assertNull(viewModel.uiState.value.selected) }
        assertEquals(listOf("Planning"), start().uiState.value.meetings.map { it.title })
    }

    /**
     * The done state is kept as a key derived from the item. Rebuilding the notes after a restart
     * must yield the same key so the tick still applies, and toggling it on a third start clears
     * it.
     */
    @Test
    fun aTickedActionItemStaysDoneAfterARestart() {
        val viewModel = start()
        val item = MeetingNotes.createNotes(viewModel.meeting("m1"))!!.actionItems.single()
        viewModel.toggleActionItem("m1", ActionItemExtractor.keyOf(item))
        eventually { assertEquals(1, viewModel.meeting("m1").doneActionItems.size) }
        val restarted = start().meeting("m1")
        val rebuilt = MeetingNotes.createNotes(restarted)!!.actionItems.single()
        assertEquals(setOf(ActionItemExtractor.keyOf(rebuilt)), restarted.doneActionItems)
        start().run {
            toggleActionItem("m1", ActionItemExtractor.keyOf(rebuilt))
            eventually { assertEquals(emptySet(), meeting("m1").doneActionItems) }
        }
    }

    @Test
    fun correctingAndReplacingChangeTheSavedTranscript() {
        val viewModel = start()
        // The emptied first line is applied last, so the correction of line 2 stays on line 2.
        viewModel.saveLines("m1", mapOf(0 to "", 2 to "The budget looks great."))
        eventually { assertEquals(2, viewModel.meeting("m1").transcript!!.utterances.size) }
        viewModel.replaceOne("m1", TextMatch(line = 0, start = 16, end = 22), "budget figures")
        // One line edited by saveLines and one by replaceOne give a count of 2, which must also
        // hold after a restart.
        eventually { assertEquals(2, viewModel.meeting("m1").transcript!!.editedUtteranceCount) }
        val lines = start().meeting("m1").transcript!!
        assertEquals(listOf("I will send the budget figures report by Friday.", "The budget looks great."), lines.utterances.map { it.text })
        assertEquals(2, lines.editedUtteranceCount)
        // The case-insensitive replaceAll changes every match in both lines, including the budget
        // inside budget figures.
        viewModel.replaceAll("m1", "budget", "plan", matchCase = false)
        eventually { assertTrue("plan" in viewModel.meeting("m1").transcript!!.utterances[1].text) }
        assertEquals(listOf("I will send the plan figures report by Friday.", "The plan looks great."), start().meeting("m1").transcript!!.utterances.map { it.text })
    }

    /**
     * Naming a voice labels speaker 1 in this meeting, with the name trimmed, and stores a profile
     * from its print. A print from another meeting with the same vector but id 7 is then matched
     * to the name, and an empty name removes the meeting's label.
     */
    @Test
    fun aNamedVoiceIsRememberedForLaterMeetings() {
        val viewModel = start()
        viewModel.nameVoice("m1", 1, " Ana ")
        eventually { assertEquals(1, viewModel.voiceProfileStore!!.profiles.value.size) }
        assertEquals(mapOf(1 to "Ana"), start().meeting("m1").speakerNames)
        assertEquals(mapOf(7 to "Ana"), viewModel.voiceProfileStore!!.matchSpeakers(listOf(VoicePrint(7, Speaker.OTHERS, 1_000, voice))))
        viewModel.nameVoice("m1", 1, "")
        eventually { assertEquals(emptyMap(), start().meeting("m1").speakerNames) }
    }

    /**
     * Runs every export format that is not a document through a platform whose saveFile only
     * records the name and content. The cleaned meeting has its filler removed and the next word
     * capitalised, and every output must show that.
     */
    @Test
    fun textExportsWriteTheMeetingsLinesAndFillersCanBeHidden() = runBlocking {
        val saved = mutableMapOf<String, String>()
        val platform = object : com.lannotro.murmur.Platform by DesktopPlatform() {
            // put returns the earlier value, which is dropped, so the save always reports success.
            override suspend fun saveFile(fileName: String, content: String): Boolean = saved.put(fileName, content).let { true }
        }
        val meeting = TranscriptCleaner.cleanMeeting(planning)
        for (format in MeetingExporter.ExportFormat.entries.filter { !it.document }) {
            exportMeeting(format, platform, meeting, "Me", MeetingNotes.createNotes(meeting), DayFormatAdapter(platform))
        }
        // File names are the meeting title plus each format's extension.
        assertEquals(listOf("md", "txt", "html", "srt", "vtt").map { "Weekly planning.$it" }.toSet(), saved.keys)
        assertTrue(saved.values.all { "budget report by Friday" in it && "Good morning everyone" in it && "Um" !in it })
    }

    @Test
    fun aMessageCanBeDismissed() {
        val viewModel = start()
        // notes.txt is never written; with copyFile false the import reports it as not audio
        // instead of taking it in.
        viewModel.importFiles(listOf(PickedFile(File(home, "notes.txt").path, "notes.txt")), copyFile = false)
        eventually { assertEquals("\u201cnotes.txt\u201d is not an audio file, so it was left out.", viewModel.uiState.value.message) }
        viewModel.dismissMessage()
        // Dismissing clears the message at once, with no wait.
        assertNull(viewModel.uiState.value.message)
    }
}
