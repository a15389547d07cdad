/*
 * Runs speech end to end with real processes: pocketsphinx_continuous is set through the
 * murmur.speech property, audio is made with espeak-ng, sox and ffmpeg, and the speech models are
 * copied into the data folder. Main is a single-thread executor, not an unconfined dispatcher, so
 * view-model work runs on its own thread and tests poll with await() rather than suspend. call()
 * builds spoken audio and viewModel() installs models and starts Murmur. Each test then watches
 * the recorder store's meetings until they reach READY or FAILED. Properties set here are cleared
 * in tearDown so they don't reach other tests.
 */
package com.lannotro.murmur

import app.ui.AudioTranscoder
import app.ui.DownloadState
import app.ui.MeetingViewModel
import app.ui.PickedFile
import com.lannotro.murmur.meeting.Meeting
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.Executors
import javax.sound.sampled.AudioSystem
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

/** Speech models, import and transcription on the stand-in engine (Debian's pocketsphinx), as the start joins them. */
@OptIn(ExperimentalCoroutinesApi::class)
class SpeechTest {
    private val home = Files.createTempDirectory("murmur").toFile()
    /**
     * Main is reset before this executor is closed in tearDown, so Main never points at a closed
     * executor.
     */
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Resolved against the working directory, the same folder the download server serves its files
     * from.
     */
    private val models = File("stubs/speech-models").absoluteFile

    @BeforeTest
    fun setUp() {
        Dispatchers.setMain(main)
        System.setProperty("murmur.speech", "/usr/bin/pocketsphinx_continuous")
    }

    @AfterTest
    fun tearDown() {
        Dispatchers.resetMain()
        main.close()
        listOf("murmur.speech", "murmur.speechModels").forEach(System::clearProperty)
        home.deleteRecursively()
    }

    /** The start's parts and their view model; with [installed], the stand-in models are in place. */
    private fun viewModel(installed: Boolean = true): MeetingViewModel {
        // With installed = false the models folder is absent, so the app starts needing a model.
        if (installed) models.copyRecursively(File(home, "models"))
        val murmur = Murmur(home, DesktopPlatform()).apply { runBlocking { load() } }
        return with(murmur) { MeetingViewModel(recorder, transcriber, settings, false, licensing, voices, updates, null, null, null, null) }
    }

    private fun await(condition: () -> Boolean) {
        // Polls every 50 ms for up to two minutes; check throws IllegalStateException "timed out"
        // when time runs out.
        val end = System.currentTimeMillis() + 120_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    /**
     * inheritIO sends the tool's output to the test log; a non-zero exit fails with the command
     * line as the message.
     */
    private fun run(vararg command: String) = check(ProcessBuilder(*command).inheritIO().start().waitFor() == 0) { command.joinToString(" ") }

    /** A 16 kHz WAV of espeak-ng saying each of [lines] in its voice (and pitch), with a pause between them. */
    private fun call(name: String, vararg lines: Pair<String, String>): File {
        // A voice like "en-us+klatt2:30" splits into variant "en-us+klatt2" and pitch "30"; line i
        // is written to "<name><i>.wav" at speed 140.
        val parts = lines.mapIndexed { i, (voice, text) ->
            val (variant, pitch) = voice.split(':')
            File(home, "$name$i.wav").also { run("espeak-ng", "-v", variant, "-p", pitch, "-s", "140", "-w", it.path, text) }
        }
        // 0.8 s of silence, mono and 16-bit at 22050 Hz like the spoken parts, since sox joins
        // inputs only when their rate and channels agree.
        File(home, "pause.wav").also { run("sox", "-n", "-r", "22050", "-c", "1", "-b", "16", it.path, "trim", "0", "0.8") }
        // Every part is followed by the pause, the last one too: part0, pause, part1, pause.
        val joined = parts.flatMap { listOf(it.path, File(home, "pause.wav").path) }
        // Joins everything into one file resampled to 16 kHz and scaled to 0.8 volume.
        return File(home, "$name.wav").also { run("sox", "-V1", *joined.toTypedArray(), "-r", "16000", it.path, "vol", "0.8") }
    }

    private fun meetings(viewModel: MeetingViewModel) = viewModel.recorder.store.meetings.value

    @Test
    fun theSpeechModelIsDownloadedFromTheCatalogueAndThenReady() {
        // Port 0 lets the system pick a free port, read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Maps each request path onto the models folder, so "/catalogue.txt" serves that file from
        // it.
        server.createContext("/") { exchange ->
            val bytes = File(models, exchange.requestURI.path).readBytes()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            System.setProperty("murmur.speechModels", "http://127.0.0.1:${server.address.port}/catalogue.txt")
            val viewModel = viewModel(installed = false)
            // With no model installed the view model asks for one, and "accurate" is the one it
            // proposes.
            assertEquals("accurate", (viewModel.downloadState.value as DownloadState.NeedsModel).model.id)

            viewModel.setUpModel("accurate")
            await { viewModel.downloadState.value == DownloadState.Ready }
            // Setting up "accurate" also fetches the "embedding" and "speakers" models.
            assertTrue(listOf("accurate", "embedding", "speakers").all { File(home, "models/$it/model.bin").isFile })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun twoVoicesAreTranscribedAndToldApart() {
        // The two voices differ in variant and in pitch (30 and 85), so that they can be told
        // apart.
        val voiceA = "en-us+klatt2:30"
        val voiceB = "en-us+klatt4:85"
        val wav = call(
            "call",
            voiceA to "we need to finish the project by next week",
            voiceB to "can you send me the report tomorrow morning",
            voiceA to "the meeting will start at ten o'clock",
        )
        val viewModel = viewModel()
        viewModel.importFiles(listOf(PickedFile(wav.path, wav.name)), copyFile = true)
        await { meetings(viewModel).singleOrNull()?.status == Meeting.Status.READY }

        val lines = meetings(viewModel).single().transcript!!.utterances
        val said = "we need to finish the project by next week can you send me the report tomorrow morning the meeting will start at ten o'clock".split(' ')
        val heard = lines.flatMap { it.text.split(' ') }
        // Recognition is inexact, so 70% is enough: 24 words are said, so at least 17 of them must
        // appear in what was heard.
        assertTrue(said.count { it in heard } >= said.size * 0.7, "heard: $heard")
        // Voice numbers come back as 1, 2, 1: the first voice keeps number 1 when it speaks again.
        assertEquals(listOf(1, 2, 1), lines.map { it.voice }, "lines: $lines")
    }

    @Test
    fun filesImportedTogetherAreTranscribedOneAfterTheOtherAndTextIsLeftOut() {
        val wav = call("standup", "en-us+klatt4:85" to "thank you all for coming")
        // ffmpeg picks the mp3 format from the output extension.
        val mp3 = File(home, "review.mp3").also { run("ffmpeg", "-v", "error", "-i", wav.path, it.path) }
        val notes = File(home, "notes.txt").apply { writeText("agenda") }
        val viewModel = viewModel()
        // Written by the watch thread and read only after join(), which makes its writes visible
        // here.
        var waited = false
        var together = false
        // Watches that at most one runs while the other waits in the progress.
        val watch = Thread {
            try {
                while (true) {
                    val running = meetings(viewModel).filter { it.status == Meeting.Status.TRANSCRIBING }.map { it.id }
                    together = together || running.size > 1
                    // A file is waiting when it is in the progress map but is not the one
                    // transcribing.
                    waited = waited || (running.isNotEmpty() && (viewModel.uiState.value.progress.keys - running.toSet()).isNotEmpty())
                    Thread.sleep(5)
                }
            } catch (_: InterruptedException) {
            }
        }.apply { start() }
        viewModel.importFiles(listOf(wav, mp3, notes).map { PickedFile(it.path, it.name) }, copyFile = false)
        // Only two meetings appear, because the text file is never imported.
        await { meetings(viewModel).size == 2 && meetings(viewModel).all { it.status == Meeting.Status.READY } }
        watch.interrupt()
        watch.join()

        assertTrue(waited && !together)
        assertEquals("\u201cnotes.txt\u201d is not an audio file, so it was left out.", viewModel.uiState.value.message)
        assertTrue(meetings(viewModel).all { it.transcript!!.utterances.isNotEmpty() })
    }

    @Test
    fun aCutOffFileFailsAndCanBeTriedAgain() {
        val file = File(home, "cut.m4a")
        run("ffmpeg", "-v", "error", "-i", call("whole", "en-us+klatt4:85" to "hello").path, file.path)
        val whole = file.readBytes()
        // Only the first 200 bytes are kept, so the file cannot be decoded.
        file.writeBytes(whole.copyOf(200))
        val viewModel = viewModel()
        viewModel.enqueue(PickedFile(file.path, file.name))
        await { meetings(viewModel).singleOrNull()?.status == Meeting.Status.FAILED }

        val meeting = meetings(viewModel).single()
        assertTrue(meeting.error!!.startsWith("cut.m4a could not be read"), meeting.error)
        // With the whole file back, trying again transcribes it.
        File(meeting.audioPath).writeBytes(whole)
        viewModel.transcribe(meeting.id)
        await { meetings(viewModel).single().transcript?.utterances?.isNotEmpty() == true }
    }

    @Test
    fun aRecordingThatCannotBeMaskedLeavesNoWorkingFilesBehind() = runBlocking {
        val viewModel = viewModel()
        val store = viewModel.recorder.store
        val recording = store.createRecording()
        // The audio is placed next to the recording's own file, in its meeting folder.
        val m4a = File(File(recording.audioPath).parentFile, "audio.m4a")
        run("ffmpeg", "-v", "error", "-i", call("mono", "en-us+klatt4:85" to "hello").path, m4a.path)
        store.moveAudio(recording.id, m4a.path)
        // Marked as recorded from both mic and system, while the file made by call() has one
        // channel.
        store.updateMeeting(recording.id) { it.copy(status = Meeting.Status.PENDING, micRecorded = true, systemRecorded = true) }

        viewModel.transcribe(recording.id)
        await { meetings(viewModel).single().status == Meeting.Status.FAILED }
        // After the failure the folder holds only the audio and the meeting's JSON.
        assertEquals(listOf("audio.m4a", "meeting.json"), m4a.parentFile.list()!!.sorted())
    }

    @Test
    fun decodingKeepsBothChannels() {
        // One second of a lavfi sine tone on two channels.
        val stereo = File(home, "stereo.mp3").also { run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=1", "-ac", "2", it.path) }
        val wav = File(home, "stereo.wav")
        // Asks for a 16 kHz WAV; the checks below show the sample rate changes while both channels
        // are kept.
        AudioTranscoder.find()!!.transcode(stereo, wav, 16000, false)
        val format = AudioSystem.getAudioFileFormat(wav).format
        assertEquals(2, format.channels)
        assertEquals(16000f, format.sampleRate)
    }
}
