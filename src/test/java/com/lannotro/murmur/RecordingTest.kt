/*
 * Runs recording end to end with a capture helper named by system properties, which streams a WAV
 * file written for each test, on a single real thread acting as the main dispatcher. murmur() sets
 * the helper and its arguments, loads the program and marks the intro seen. The view model is also
 * given the microphone-user and calendar sources, and await polls for up to 20 seconds. Cases
 * covered are salvage of a cut-off file, a capture that ends by itself or with an error, a missing
 * helper, the stop prompt when the meeting app leaves the microphone, calendar titles and
 * compression.
 */
package com.lannotro.murmur

import app.ui.DetectionState
import app.ui.MeetingViewModel
import app.ui.MicActivityTracker
import app.ui.MicUser
import com.lannotro.murmur.meeting.Meeting
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.LocalDateTime
import java.util.concurrent.Executors
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.sin
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain

/** Recording through the stand-in capture helper (Debian's ffmpeg), as the start joins it. */
@OptIn(ExperimentalCoroutinesApi::class)
class RecordingTest {
    private val home = Files.createTempDirectory("murmur").toFile()
    /**
     * Every property a test may set; tearDown clears them all so none carries into the next test.
     */
    private val properties = listOf("murmur.capture", "murmur.captureArgs", "murmur.audioTool", "murmur.micUsers", "murmur.calendar")

    /** A real main thread, so the view model's delays take real time as in the program. */
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    @BeforeTest
    fun setUp() = Dispatchers.setMain(main)

    @AfterTest
    fun tearDown() {
        Dispatchers.resetMain()
        // Closing shuts down the executor behind main.
        main.close()
        properties.forEach(System::clearProperty)
        home.deleteRecursively()
    }

    /** A stereo 16 kHz WAV of [seconds], a tone on each side. */
    private fun wav(seconds: Double) = File(home, "call.wav").also { file ->
        val frames = (16000 * seconds).toInt()
        // Four bytes per frame: one little-endian 16-bit sample for each of the two channels.
        val pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN)
        // Amplitude 8 000 within the 16-bit range. Steps of 0.1 and 0.03 per sample give a
        // different tone on each channel.
        repeat(frames) { pcm.putShort((sin(it * 0.1) * 8000).toInt().toShort()).putShort((sin(it * 0.03) * 8000).toInt().toShort()) }
        val stream = AudioInputStream(ByteArrayInputStream(pcm.array()), AudioFormat(16000f, 16, 2, true, false), frames.toLong())
        AudioSystem.write(stream, AudioFileFormat.Type.WAVE, file)
    }

    /** The start's parts with the capture helper [helper] (the stand-in by default) streaming [seconds] of audio. */
    private fun murmur(seconds: Double, helper: String = "stubs/capture-helper"): Murmur {
        System.setProperty("murmur.capture", File(helper).absolutePath)
        // The helper's arguments are comma-separated; wav writes call.wav before its path is
        // taken.
        System.setProperty("murmur.captureArgs", "--input,${wav(seconds)}")
        // With the intro marked seen, startRecording records at once; the intro test turns this
        // back off.
        return Murmur(home, DesktopPlatform()).apply { runBlocking { load(); settings.updateSettings { it.copy(recordingIntroSeen = true) } } }
    }

    private fun viewModel(murmur: Murmur) = with(murmur) {
        MeetingViewModel(recorder, transcriber, settings, false, licensing, voices, updates, null, null, null, null, micUsers, calendar)
    }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // check throws with timed out once 20 seconds have passed.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    @Test
    fun aRecordingCutOffIsSalvagedAsPendingWithAWarningAtTheNextStart() = runBlocking {
        // The asserted 2 000 ms puts the 128 000 audio bytes at 64 000 bytes a second, which the
        // failing-helper test bears out with 96 000 bytes giving 1 500 ms. The trailing 3 bytes
        // are less than one 4-byte frame.
        val cut = murmur(1.0).store.createRecording()
        // What a killed recording leaves: a header claiming no data, 2 s of audio and a partial frame.
        File(cut.audioPath).writeBytes(ByteArray(44 + 128_000 + 3))

        // The same data folder named another way keeps the recording's audio too.
        val salvaged = Murmur(File(home, "../${home.name}"), DesktopPlatform()).apply { load() }.store.meetings.value.single()
        // The meeting comes back pending with an interrupted warning and a duration read from the
        // bytes actually present, not from the header.
        assertEquals(Meeting.Status.PENDING, salvaged.status)
        assertEquals(2000, salvaged.durationMs)
        assertTrue(salvaged.captureWarnings.single().contains("interrupted"))
        assertTrue(File(cut.audioPath).isFile)
    }

    @Test
    fun theFirstRecordingShowsTheIntroAndACaptureThatEndsByItselfIsSavedAndSelected() {
        val murmur = murmur(1.5)
        runBlocking { murmur.settings.updateSettings { it.copy(recordingIntroSeen = false) } }
        val viewModel = viewModel(murmur)
        viewModel.startRecording()
        assertTrue(viewModel.uiState.value.recordingIntro)
        assertEquals(null, viewModel.uiState.value.recording)

        viewModel.startAfterIntro()
        await { viewModel.uiState.value.recording != null }
        await { viewModel.uiState.value.recording == null }
        val meeting = murmur.store.meetings.value.single()
        assertEquals(meeting.id, viewModel.uiState.value.selected?.id)
        assertTrue(meeting.durationMs in 1400..1600 && meeting.micRecorded && meeting.systemRecorded)
    }

    @Test
    fun aCaptureThatFailsAfterASecondIsSavedWithItsError() {
        // The script reports ready with both sources on stderr, writes 96 000 zero bytes of audio
        // on stdout and reports an error on stderr. It then blocks reading stdin until that stream
        // is closed.
        val helper = File(home, "failing-helper").apply {
            writeText(
                """
                #!/bin/sh
                echo '{"event":"ready","mic":true,"system":true}' >&2
                head -c 96000 /dev/zero
                echo '{"event":"error","message":"the microphone went away"}' >&2
                cat >/dev/null
                """.trimIndent(),
            )
            setExecutable(true)
        }
        val murmur = murmur(1.0, helper.path)
        val viewModel = viewModel(murmur)
        viewModel.startRecording()
        await { viewModel.uiState.value.selected != null }
        val meeting = murmur.store.meetings.value.single()
        // 96 000 bytes at 64 000 bytes a second give 1 500 ms, and the helper's message becomes
        // the only warning.
        assertEquals(1500, meeting.durationMs)
        assertEquals(listOf("the microphone went away"), meeting.captureWarnings)
    }

    @Test
    fun withoutACaptureHelperStartingSaysWhyRecordingCannotStart() {
        // No murmur.capture property is set here, so there is no helper to start.
        val murmur = Murmur(home, DesktopPlatform()).apply { runBlocking { load(); settings.updateSettings { it.copy(recordingIntroSeen = true) } } }
        val viewModel = viewModel(murmur)
        viewModel.startRecording()
        await { viewModel.uiState.value.message != null }
        assertTrue(viewModel.uiState.value.message!!.startsWith("The recording could not start"))
        // A failed start saves no meeting.
        assertEquals(emptyList(), murmur.store.meetings.value)
    }

    @Test
    fun whenTheMeetingAppLeavesTheMicrophoneTheStopPromptStopsTheRecording() {
        val micUsers = File(home, "mic-users.txt")
        System.setProperty("murmur.micUsers", micUsers.path)
        val murmur = murmur(20.0)
        val viewModel = viewModel(murmur)
        // A tracker with endAfterMs 0 prompts as soon as the app is gone.
        viewModel.micActivity = MicActivityTracker(endAfterMs = 0)
        viewModel.startRecording()
        await { viewModel.uiState.value.recording?.status?.elapsedMs?.let { it > 1000 } == true }
        micUsers.writeText("us.zoom.xos\n")
        Thread.sleep(1500)
        micUsers.writeText("")
        await { viewModel.uiState.value.call != null }
        assertEquals(DetectionState.Stop("Zoom"), viewModel.uiState.value.call)

        viewModel.answerCall(true)
        await { viewModel.uiState.value.recording == null }
        assertTrue(murmur.store.meetings.value.single().durationMs >= 1000)
    }

    @Test
    fun aStopPromptNotTakenComesBackWhenTheAppReturnsAndLeavesAgain() {
        val tracker = MicActivityTracker(endAfterMs = 0)
        val zoom = listOf(MicUser("us.zoom.xos", "zoom.us"))
        tracker.update(zoom, micLive = true, nowMs = 0)
        assertEquals(DetectionState.Stop("Zoom"), tracker.update(emptyList(), micLive = true, nowMs = 1))
        tracker.reset()
        assertEquals(null, tracker.update(zoom, micLive = true, nowMs = 2))
        assertEquals(DetectionState.Stop("Zoom"), tracker.update(emptyList(), micLive = true, nowMs = 3))
    }

    @Test
    fun withCalendarTitlesOnARecordingTakesTheTitleOfTheEventAroundNow() {
        // Nanoseconds are dropped so the times print without a fraction. The event runs from five
        // minutes before now to thirty after, written as start, end and title on one line.
        val now = LocalDateTime.now().withNano(0)
        val calendar = File(home, "calendar.txt").apply { writeText("${now.minusMinutes(5)} ${now.plusMinutes(30)} Budget review\n") }
        System.setProperty("murmur.calendar", calendar.path)
        val murmur = murmur(1.2)
        // Turns calendar titles on before the recording starts.
        runBlocking { murmur.settings.updateSettings { it.copy(calendarTitles = true) } }
        val viewModel = viewModel(murmur)
        viewModel.startRecording()
        await { viewModel.uiState.value.selected != null }
        assertEquals("Budget review", murmur.store.meetings.value.single().title)
    }

    @Test
    fun theAudioToolCompressesARecordingToM4a() = runBlocking {
        // Uses the audio tool from stubs. A save must leave content at target and no audio.m4a.tmp
        // beside it.
        System.setProperty("murmur.audioTool", File("stubs/murmur-audio").absolutePath)
        val target = File(home, "audio.m4a")
        murmur(1.0).compressor!!.save(wav(1.0).path, target.path)
        assertTrue(target.length() > 0 && !File(home, "audio.m4a.tmp").exists())
    }
}
