/*
 * Tests AI summaries with Murmur started with the murmur.llamaServer property set to a given
 * executable and a LITE model file of exactly the tier's size, which counts as installed.
 * meeting() imports a placeholder audio file and writes a READY transcript straight into the
 * store. summarise() asks the view model for a summary and polls until the meeting leaves
 * summaryRuns, and then the stored aiSummary or summaryErrors are checked. The file also tests
 * downloadFile against a local HttpServer that honours Range, and the retrying summarize over a
 * SummaryGenerator.
 */
package com.lannotro.murmur

import app.ui.MeetingViewModel
import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.MeetingTranscript
import com.lannotro.murmur.meeting.Speaker
import com.lannotro.murmur.meeting.Utterance
import com.lannotro.murmur.summary.ModelTier
import com.lannotro.murmur.summary.SummaryGenerator
import com.lannotro.murmur.summary.summarize
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout

@OptIn(ExperimentalCoroutinesApi::class)
class SummaryTest {
    private val home = Files.createTempDirectory("murmur").toFile()

    @BeforeTest
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @AfterTest
    fun tearDown() {
        Dispatchers.resetMain()
        System.clearProperty("murmur.llamaServer")
        home.deleteRecursively()
    }

    /** Murmur over [home] with [server] as llama-server and a LITE file of the right size in place. */
    private suspend fun start(server: File = File("stubs/llama-server")): Pair<Murmur, MeetingViewModel> {
        System.setProperty("murmur.llamaServer", server.absolutePath)
        File(home, "models").mkdirs()
        // setLength sizes the file without writing any data; its size alone is what makes the tier
        // count as installed.
        RandomAccessFile(File(home, "models/" + ModelTier.LITE.fileName), "rw").use { it.setLength(ModelTier.LITE.bytes) }
        val murmur = Murmur(home, DesktopPlatform()).apply { load() }
        // Selects LITE so that summaries use it.
        murmur.settings.updateSettings { it.copy(summaryModel = ModelTier.LITE.id) }
        return murmur to with(murmur) {
            MeetingViewModel(recorder, transcriber, settings, false, licensing, voices, updates, null, null, summaries, null)
        }
    }

    private suspend fun meeting(murmur: Murmur, vararg lines: String): String {
        val audio = File(home, "standup.wav").apply { writeBytes(ByteArray(44)) }
        val id = murmur.store.importMeeting(audio.path, "Standup", copy = true).id
        val utterances = lines.mapIndexed { i, text -> Utterance(i * 4000L, i * 4000L + 3000, text, Speaker.OTHERS, voice = 1 + i % 2) }
        murmur.store.updateMeeting(id) { it.copy(status = Meeting.Status.READY, transcript = MeetingTranscript(utterances, "en", 12_000)) }
        return id
    }

    private suspend fun MeetingViewModel.summarise(id: String) {
        regenerateSummary(id)
        // summaryRuns holds the ids being summarised; delay keeps the loop cancellable, so the
        // timeout can end it after a minute.
        withTimeout(60_000) { while (id in uiState.value.summaryRuns) delay(50) }
    }

    @Test
    fun aSummaryCitesTheMeetingsLinesAndIsRemoved() = runBlocking {
        val (murmur, viewModel) = start()
        val id = meeting(
            murmur,
            "Good morning. We agreed to ship the beta on Friday.",
            "I will send the release notes to the customers tomorrow.",
            "Who owns the database migration?",
        )
        viewModel.summarise(id)

        val summary = murmur.store.findMeeting(id)?.aiSummary
        assertEquals(null, viewModel.uiState.value.summaryErrors[id])
        assertEquals(listOf("We agreed to ship the beta on Friday." to listOf(0)), summary?.decisions?.map { it.text to it.lines })
        assertEquals(listOf(listOf(1)), summary?.actionItems?.map { it.lines })
        assertEquals(listOf(listOf(2)), summary?.openQuestions?.map { it.lines })

        viewModel.removeSummary(id)
        // Removal is saved asynchronously, so the store is polled until the summary is gone.
        withTimeout(5_000) { while (murmur.store.findMeeting(id)?.aiSummary != null) delay(50) }
    }

    @Test
    fun aServerThatDiesGivesTheMeetingAnError() = runBlocking {
        // A script that prints and exits with code 3; the error reports that code.
        val dying = File(home, "llama-server").apply { writeText("#!/bin/sh\necho 'out of memory'\nexit 3\n"); setExecutable(true) }
        val (murmur, viewModel) = start(dying)
        val id = meeting(murmur, "We agreed to ship the beta on Friday.")
        viewModel.summarise(id)

        assertEquals("The summary could not be written: llama-server exited (3)", viewModel.uiState.value.summaryErrors[id])
        assertNull(murmur.store.findMeeting(id)?.aiSummary)
    }

    @Test
    fun aMeetingWithNoLinesGetsAnErrorNotASummary() = runBlocking {
        val (murmur, viewModel) = start()
        // A single blank line counts as no transcript lines.
        val id = meeting(murmur, " ")
        viewModel.summarise(id)

        assertEquals(
            "The summary could not be written: The meeting has no transcript lines to summarise.",
            viewModel.uiState.value.summaryErrors[id],
        )
    }

    @Test
    fun aFileOfTheTiersSizeCountsAsInstalledUntilDeleted() = runBlocking {
        val (_, viewModel) = start()
        assertEquals(setOf(ModelTier.LITE), viewModel.summaryModels.value.installed)
        assertEquals(ModelTier.LITE, viewModel.summaryModels.value.selected)

        viewModel.deleteSummaryModel(ModelTier.LITE)
        assertEquals(emptySet(), viewModel.summaryModels.value.installed)
        // Deleting the tier removes its file as well as clearing the installed set.
        assertFalse(File(home, "models/" + ModelTier.LITE.fileName).exists())
    }

    @Test
    fun aDownloadResumesItsPartAndAWrongHashKeepsNoFile() = runBlocking {
        // Bytes run (i*7) mod 256, so the body is not uniform; the hash is lowercase hex.
        val body = ByteArray(300_000) { (it * 7).toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/model.gguf") { exchange ->
                // Honours "Range: bytes=N-" as a mirror does, refusing a range past the end.
                val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                // From 100000 the answer is 206 with 200000 bytes; from 300000, past the last
                // byte, it is 416 with length -1, which means no body.
                val status = if (from >= body.size) 416 else if (from > 0) 206 else 200
                exchange.sendResponseHeaders(status, if (status == 416) -1 else (body.size - from).toLong())
                exchange.responseBody.use { if (status != 416) it.write(body, from, body.size - from) }
            }
            start()
        }
        try {
            val (murmur, _) = start()
            val url = "http://127.0.0.1:${server.address.port}/model.gguf"
            // A 100000-byte part from an earlier run, which the download must continue instead of
            // starting over.
            File(home, "models/small.gguf.part").writeBytes(body.copyOf(100_000))
            // collect() returns only once the flow, and with it the download, has finished.
            murmur.summaryModels.downloadFile("small.gguf", url, body.size.toLong(), sha).collect()
            assertTrue(File(home, "models/small.gguf").readBytes().contentEquals(body))
            // A part left whole by an earlier run still ends under its name.
            File(home, "models/whole.gguf.part").writeBytes(body)
            murmur.summaryModels.downloadFile("whole.gguf", url, body.size.toLong(), sha).collect()
            assertTrue(File(home, "models/whole.gguf").readBytes().contentEquals(body))

            // The hash does not match the body, so the download throws IOException and leaves
            // neither the file nor its part.
            assertFailsWith<IOException> { murmur.summaryModels.downloadFile("other.gguf", url, body.size.toLong(), "0".repeat(64)).collect() }
            assertFalse(File(home, "models/other.gguf").exists() || File(home, "models/other.gguf.part").exists())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aFailedAnswerIsAskedAgainWithTheNextSeed() = runBlocking {
        val seeds = mutableListOf<Int>()
        val flaky = object : SummaryGenerator {
            override suspend fun summarize(systemPrompt: String, userPrompt: String, maxTokens: Int, seed: Int): String {
                seeds += seed
                if (seeds.size == 1) throw IOException("llama-server answered 503")
                return ""
            }
        }
        // With retries = 1 the first call throws and the second returns, using seeds 0 and then 1.
        assertEquals("", flaky.summarize("system", "user", maxTokens = 10, retries = 1))
        assertEquals(listOf(0, 1), seeds)
    }
}
