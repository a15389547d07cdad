/*
 * Drives the settings pane and first-run setup of MeetingViewModel against a fresh data folder,
 * and "restarts" by building a new Murmur over the same folder and reading what it loaded. start()
 * blocks on load() so saved state is in place before any view model is built. Main is an
 * unconfined test dispatcher, so work the view model launches on Main runs at once in the caller.
 * Settings are saved asynchronously, so awaitSettings waits on the settings flow for a matching
 * value before a restart reads it back.
 */
package com.lannotro.murmur

import app.ui.MeetingViewModel
import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.MeetingTranscript
import com.lannotro.murmur.meeting.Speaker
import com.lannotro.murmur.meeting.Utterance
import com.lannotro.murmur.meeting.VoicePrint
import com.lannotro.murmur.settings.Settings
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

/** The settings pane and the first-run setup through the view model, over a data folder the start's way. */
@OptIn(ExperimentalCoroutinesApi::class)
class SettingsTest {
    /**
     * Every Murmur in a test reads and writes this folder, so a later start() sees what an earlier
     * one saved; tearDown deletes it.
     */
    private val home = Files.createTempDirectory("murmur").toFile()

    @BeforeTest
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @AfterTest
    fun tearDown() {
        // Without resetMain the test dispatcher would stay installed as Main after the test.
        Dispatchers.resetMain()
        home.deleteRecursively()
    }

    private fun start() = Murmur(home, DesktopPlatform()).apply { runBlocking { load() } }

    /**
     * Each call makes a separate view model over one Murmur's parts, so a view model of a fresh
     * start() shows only what was on disk at that start.
     */
    private fun viewModel(murmur: Murmur) = with(murmur) {
        MeetingViewModel(recorder, transcriber, settings, false, licensing, voices, updates, null, null, null, null)
    }

    /**
     * first(until) returns the first Settings value that matches; the ten-second timeout turns a
     * value that is never saved into a failure instead of a hang.
     */
    private fun Murmur.awaitSettings(until: (Settings) -> Boolean) =
        runBlocking { withTimeout(10_000) { settings.settings.first(until) } }

    @Test
    fun aNewDataFolderStartsInTheSetupAndTheChoicesMadeThereKeepItAwayAfterARestart() {
        val murmur = start()
        val viewModel = viewModel(murmur)
        // A folder with nothing saved opens in the setup.
        assertTrue(viewModel.uiState.value.settingUp)

        // A model clicked and the setup left half-way: the next start is in the setup again.
        val chosen = viewModel.models.value.options.first { it.id != murmur.transcriber.defaultModelId }.id
        viewModel.chooseModel(chosen)
        viewModel.setLanguage("fr")
        murmur.awaitSettings { it.language == "fr" }
        // The language is saved by now, yet a new start is still in the setup, so only finishSetup
        // ends it.
        assertTrue(viewModel(start()).uiState.value.settingUp)

        viewModel.finishSetup()
        // modelId is awaited until it is non-null, after finishSetup.
        val saved = murmur.awaitSettings { it.modelId != null }
        assertFalse(viewModel.uiState.value.settingUp)
        assertEquals("fr" to chosen, saved.language to saved.modelId)

        // Out of the setup, the settings pane's choice is saved at once.
        val restarted = viewModel(start())
        assertFalse(restarted.uiState.value.settingUp)
        assertEquals("fr", restarted.models.value.settings.language)
        // Outside the setup chooseModel saves at once, which the next line reads back through a
        // fresh start.
        restarted.chooseModel(murmur.transcriber.defaultModelId)
        assertEquals(murmur.transcriber.defaultModelId, start().awaitSettings { it.modelId == murmur.transcriber.defaultModelId }.modelId)
    }

    @Test
    fun rememberVoicesTurnedOffKeepsANamedSpeakerOutOfTheVoicesAndStaysOffAfterARestart() = runBlocking {
        // One utterance from voice 1 with a voice print for voice 1, written to the meeting's JSON
        // before start() so that load() reads it.
        val meeting = Meeting(
            "m1", "Standup", 1_765_800_000_000, Meeting.Origin.IMPORT, "", Meeting.Status.READY,
            transcript = MeetingTranscript(
                listOf(Utterance(0, 4_000, "Morning.", Speaker.OTHERS, 1)), "en", 4_000,
                listOf(VoicePrint(1, Speaker.OTHERS, 4_000, listOf(1f, 0f, 0f))),
            ),
        )
        File(home, "meetings/m1").mkdirs()
        File(home, "meetings/m1/meeting.json").writeText(Json.encodeToString(Meeting.serializer(), meeting))
        val murmur = start()
        val viewModel = viewModel(murmur)

        viewModel.updateSettings { it.copy(rememberVoices = false) }
        murmur.awaitSettings { !it.rememberVoices }
        // Names voice 1 of meeting m1.
        viewModel.nameVoice("m1", 1, "Ana")
        // Waits until the name is stored on the meeting.
        withTimeout(10_000) { murmur.store.meetings.first { it.single().speakerNames.isNotEmpty() } }
        // An absence cannot be awaited, so a short pause gives any voice enrolment time to happen
        // before the empty check.
        delay(200)
        assertEquals(emptyList(), murmur.voices.profiles.value)

        assertFalse(start().settings.settings.value.rememberVoices)
    }

    @Test
    fun forgetRemovesARememberedVoiceForGood() = runBlocking {
        val murmur = start()
        // Two profiles with different vectors; forgetting one must leave the other.
        murmur.voices.enroll("Ana", listOf(1f, 0f, 0f))
        murmur.voices.enroll("Ben", listOf(0f, 1f, 0f))

        viewModel(murmur).forgetVoice("Ana")
        withTimeout(10_000) { murmur.voices.profiles.first { it.size == 1 } }

        // A fresh start reads the profiles from disk, so this shows the removal was saved.
        assertEquals(listOf("Ben"), start().voices.profiles.value.map { it.name })
    }
}
