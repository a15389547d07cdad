/*
 * Exercises the desktop platform's own I/O: playback through a mixer provider on silent speakers,
 * document export checked by reading the files back with PDFBox and POI, file dialogs, and
 * launched commands. The inner Desktop class answers every file dialog with a fixed file and
 * records launched commands instead of running them. The playback tests watch player.state until a
 * wanted state arrives, with a five-second limit.
 */
package com.lannotro.murmur

import app.ui.AudioSource
import app.ui.TranscriptionState
import com.lannotro.murmur.meeting.MeetingExporter
import com.lannotro.murmur.stubs.SilentMixerProvider
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xwpf.usermodel.XWPFDocument

class PlatformTest {
    private val home = Files.createTempDirectory("murmur").toFile()

    /** The desktop platform on the silent speakers, with its dialog answered by [answer] and its commands recorded. */
    private inner class Desktop(val answer: File?) : DesktopPlatform(SilentMixerProvider()) {
        val launched = mutableListOf<List<String>>()
        // Returns answer for every open or save dialog; null acts as a cancelled dialog.
        override fun ask(name: String?, save: Boolean) = answer
        override fun launch(command: List<String>) {
            launched += command
        }
    }

    @AfterTest
    fun tearDown() {
        home.deleteRecursively()
    }

    /**
     * Returns the first player state that passes test, failing after 5 seconds.
     */
    private suspend fun Desktop.awaitState(test: (TranscriptionState) -> Boolean) =
        withTimeout(5_000) { player.state.first(test) }

    /**
     * 16 kHz 16-bit mono is 32 000 bytes a second of zeros, written as WAVE with bytes / 2 frames,
     * so wav(3) lasts 3 000 ms.
     */
    private fun wav(seconds: Int) = File(home, "standup.wav").apply {
        val format = AudioFormat(16000f, 16, 1, true, false)
        val bytes = ByteArray(seconds * 32000)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(bytes), format, bytes.size / 2L), AudioFileFormat.Type.WAVE, this)
    }

    @Test
    fun aMeetingPlaysFromALinePausesAndSeeks() = runBlocking {
        val platform = Desktop(null)
        val meeting = Murmur(home, platform).apply { load() }.store.importMeeting(wav(3).path, "Standup", copy = true)
        val player = platform.player

        // Starting at 1 000 ms and then waiting past 1 200 ms shows the position moving on from
        // the requested start.
        player.playMeeting(meeting.id, meeting.audioPath, 1_000)
        val started = platform.awaitState { it is TranscriptionState.Active && it.positionMs > 1_200 } as TranscriptionState.Active
        assertEquals(3_000, started.durationMs)

        player.pause()
        val held = (player.state.value as TranscriptionState.Active).positionMs
        // After 300 ms paused, the position must not have moved and playing must be false.
        Thread.sleep(300)
        assertEquals(TranscriptionState.Active(meeting.id, held, 3_000, playing = false), player.state.value)

        // From 2 500 ms the last half second plays out, and the player must end at the duration,
        // stopped.
        player.seekTo(2_500)
        player.start()
        platform.awaitState { it == TranscriptionState.Active(meeting.id, 3_000, 3_000, playing = false) }
        Unit
    }

    /**
     * Needs ffmpeg on the path to encode a two-second AAC tone; the decoded duration may be off by
     * up to 100 ms either way.
     */
    @Test
    fun anM4aRecordingIsDecodedBeforeItPlays() = runBlocking {
        val platform = Desktop(null)
        val m4a = File(home, "call.m4a")
        ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i", "sine=duration=2", "-c:a", "aac", m4a.path).start().waitFor()

        platform.player.playMeeting("m1", m4a.path, 0)

        val playing = platform.awaitState { it is TranscriptionState.Active } as TranscriptionState.Active
        assertTrue(playing.durationMs in 1_900..2_100, "${playing.durationMs} ms")
    }

    @Test
    fun anUnreadableRecordingFailsThePlayer() = runBlocking {
        val platform = Desktop(null)
        // Plain text written in place of WAV data must end preparation in Failed rather than in
        // any other state.
        val audio = File(home, "broken.wav").apply { writeText("not audio") }

        platform.player.playMeeting("m1", audio.path, 0)

        assertTrue(platform.awaitState { it !is TranscriptionState.Preparing } is TranscriptionState.Failed)
    }

    /**
     * Eighty lines force more than one PDF page. The lines also carry non-Latin characters that
     * both writers must accept, although the checks look only at their ASCII parts, in both files.
     */
    @Test
    fun pdfAndWordHoldTheTitleNotesSectionsAndEveryLine() = runBlocking {
        // %02d gives 0:01 for the first line and 0:80 for the last.
        val lines = (1..80).map { MeetingExporter.Line("0:%02d".format(it), "Ann", "Line $it of the plan → 会议") }
        val document = MeetingExporter.Document(
            "Standup", "Ann · 2 min", listOf("Bring the numbers"),
            listOf(MeetingExporter.Section("Key points", listOf(MeetingExporter.Item("Ship on Friday")))), lines,
        )
        val pdf = File(home, "Standup.pdf")
        val word = File(home, "Standup.docx")

        // Each dialog answer is the target file itself, so the save writes there.
        assertTrue(Desktop(pdf).saveDocument(pdf.name, MeetingExporter.ExportFormat.PDF, document))
        assertTrue(Desktop(word).saveDocument(word.name, MeetingExporter.ExportFormat.WORD, document))

        val pdfText = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }
        val wordText = XWPFDocument(word.inputStream()).use { doc -> doc.paragraphs.joinToString("\n") { it.text } }
        for (text in listOf(pdfText, wordText)) {
            listOf("Standup", "Bring the numbers", "Ship on Friday", "Transcript", "0:01", "Ann: Line 1 of the plan", "Ann: Line 80").forEach {
                assertTrue(it in text, "$it missing")
            }
        }
        assertTrue(Loader.loadPDF(pdf).use { it.numberOfPages } > 1)
    }

    @Test
    fun aCancelledDialogPicksAndSavesNothing() = runBlocking {
        val platform = Desktop(null)

        assertEquals(null, platform.pickFile())
        assertFalse(platform.saveFile("Standup.txt", "text"))
        // Nothing at all was written into the folder.
        assertEquals(emptyList(), home.list()!!.toList())
    }

    @Test
    fun eachCapturePermissionOpensItsOwnSettingsPage() {
        val platform = Desktop(null)

        // Each permission's request launches a command, and the link launches one more. Three
        // distinct commands mean the two settings pages differ, and the link must be the last
        // argument of the last command.
        platform.permissions.forEach(platform::onRequestPermission)
        platform.openLink("https://example.com/buy")

        assertEquals(listOf(AudioSource.MICROPHONE, AudioSource.SYSTEM_AUDIO), platform.permissions.map { it.source })
        assertEquals(3, platform.launched.distinct().size)
        assertEquals("https://example.com/buy", platform.launched.last().last())
    }
}
