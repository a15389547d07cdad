/*
 * Checks the trial and key activation against a licence server started locally on a free port.
 * Trial marks are kept both in the data folder's settings and in a Preferences node of this test's
 * own. Each start() builds and loads a new program over the same folder and node, so a later start
 * sees what earlier ones saved in either store. The view-model tests read the licence state and
 * sheet from uiState, while the clock test builds LicenseManager2 directly so that time can be
 * moved by hand.
 */
package com.lannotro.murmur

import app.ui.LibraryState
import app.ui.LicenseSheetUi
import app.ui.MeetingViewModel
import app.ui.PickedFile
import com.lannotro.murmur.licensing.HttpClient
import com.lannotro.murmur.licensing.JdkHttpClient
import com.lannotro.murmur.licensing.LicenseKeyError
import com.lannotro.murmur.licensing.LicenseManager
import com.lannotro.murmur.licensing.LicenseManager2
import com.lannotro.murmur.licensing.LicenseState
import com.lannotro.murmur.licensing.PreferencesLicenseStorage
import com.lannotro.murmur.licensing.TrialMarks
import com.lannotro.murmur.licensing.startLicenseServerStandIn
import com.lannotro.murmur.settings.SettingsRepository
import java.io.File
import java.nio.file.Files
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.io.files.Path

@OptIn(ExperimentalCoroutinesApi::class)
class LicenceTest {
    private val home = Files.createTempDirectory("murmur").toFile()
    /**
     * Port 0 lets the system choose a free port, which the API address then reads back.
     */
    private val server = startLicenseServerStandIn(0)
    private val api = "http://127.0.0.1:${server.address.port}/v1/licenses"
    private val day = 86_400_000L
    /** This test's own trial marks, apart from the other tests'. */
    private val keychain = PreferencesLicenseStorage(Preferences.userRoot().node("murmur-tests/${home.name}"))

    @BeforeTest
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        // Points the licence API property at the local server for this test; tearDown clears it
        // before stopping the server.
        System.setProperty("murmur.licenseApi", api)
    }

    @AfterTest
    fun tearDown() {
        System.clearProperty("murmur.licenseApi")
        server.stop(0)
        Dispatchers.resetMain()
        home.deleteRecursively()
    }

    private fun start() = Murmur(home, DesktopPlatform(), keychain).apply { runBlocking { load() } }

    private fun viewModel(murmur: Murmur) = with(murmur) {
        MeetingViewModel(recorder, transcriber, settings, false, licensing, voices, updates, null, null, null, null)
    }

    private fun MeetingViewModel.awaitSheet(done: (LibraryState) -> Boolean) =
        runBlocking { withTimeout(10_000) { uiState.first { it.licenseSheet != null && done(it) } } }

    /**
     * Builds the licence manager directly over this folder's license.json and settings.json with
     * the given clock and HTTP client, sharing this test's keychain as the usage tracker.
     */
    private fun manager(client: HttpClient, clock: () -> Long) = LicenseManager2(
        Path(home.path, "license.json"), SettingsRepository(Path(home.path, "settings.json")), null, clock,
        server = LicenseManager(client, emptySet(), instanceNameProvider = { "test" }, baseUrl = api),
        usageTracker = keychain,
    )

    /**
     * Fifteen days back is past the 14-day trial. The start is written to both stores so neither
     * can begin it again, and the imported 44-byte file provides a meeting to try transcribing.
     */
    @Test
    fun theTrialRunsFourteenDaysAndEndsWhenStartedFifteenDaysBackInBothStores() {
        val fresh = viewModel(start()).uiState.value
        assertEquals(LicenseState.Trial(14), fresh.license)
        assertTrue(fresh.canRecord)

        val audio = File(home, "standup.wav").apply { writeBytes(ByteArray(44)) }
        runBlocking { start().store.importMeeting(audio.path, "Standup", copy = true) }
        val back = System.currentTimeMillis() - 15 * day
        runBlocking { start().settings.updateSettings { it.copy(trialStartedAt = back) } }
        // Both marks take the same back time, so the keychain agrees with the settings.
        keychain.saveCachedLicense(TrialMarks(back, back))
        val viewModel = viewModel(start())
        val ended = viewModel.uiState.value
        assertEquals(LicenseState.TrialEnded, ended.license)
        assertFalse(ended.canRecord)

        // Recording, importing and transcribing are refused with the sheet up; the meeting stays.
        viewModel.startRecording()
        viewModel.enqueue(PickedFile(audio.path, audio.name))
        viewModel.transcribe(ended.meetings.single().id)
        val refused = viewModel.uiState.value
        // Each refused action opens the licence sheet in its default state instead of acting.
        assertEquals(LicenseSheetUi(), refused.licenseSheet)
        assertFalse(refused.recordingIntro)
        assertEquals(1, refused.totalMeetings)
        assertTrue(refused.progress.isEmpty())

        // The second store keeps the trial's start when the settings go.
        File(home, "settings.json").delete()
        assertEquals(LicenseState.TrialEnded, start().licensing.state.value)
        // A new data folder starts no new trial.
        val newHome = Files.createTempDirectory("murmur").toFile()
        // Same keychain node over an empty folder: the trial still reads as ended.
        assertEquals(LicenseState.TrialEnded, Murmur(newHome, DesktopPlatform(), keychain).apply { runBlocking { load() } }.licensing.state.value)
        newHome.deleteRecursively()
    }

    @Test
    fun keysAreRefusedWithTheirReasons() {
        val viewModel = viewModel(start())
        viewModel.openLicense(true)
        for ((key, problem) in listOf(
            "" to LicenseKeyError.MALFORMED,
            "ABCD-EFGH-IJKL-MNOP" to LicenseKeyError.NOT_FOUND,
            "MURMUR-AAAA.BBBB" to LicenseKeyError.UNSUPPORTED_BUILD,
        )) {
            viewModel.activateLicense(key)
            assertEquals(problem.message, viewModel.awaitSheet { !it.licenseSheet!!.activating }.licenseSheet!!.problem)
        }
        assertEquals(LicenseState.Trial(14), viewModel.uiState.value.license)
    }

    /**
     * A fixed clock moved five days on gives 14 − 5 = 9 days. Moving it back must not raise the
     * count, and a new manager over the same files and keychain must report the same 9.
     */
    @Test
    fun settingTheClockBackGivesNoDaysBack() = runBlocking {
        var now = 1_700_000_000_000L
        // refresh starts the trial at the current clock value.
        val licensing = manager(JdkHttpClient()) { now }.apply { refresh() }
        now += 5 * day
        assertEquals(LicenseState.Trial(9), licensing.refreshState())
        now -= 5 * day
        assertEquals(LicenseState.Trial(9), licensing.refreshState())
        assertEquals(LicenseState.Trial(9), manager(JdkHttpClient()) { now }.apply { refresh() }.state.value)
    }
}
