/*
 * Exercises update checks, the in-app download and the hand-off to an installer against a local
 * HttpServer that serves whatever pages holds and answers 404 for anything else. setUp sets the
 * running version to 1.0.0, the feed URL, and an installer script that writes its first argument
 * to home/installed, so a test can read which file it was handed. feed() writes a JSON feed naming
 * a version plus the file URLs, hash and size under this platform's key. Tests then start Murmur,
 * run a check, and wait on the view model's uiState for update, check or run states.
 */
package com.lannotro.murmur

import app.ui.LibraryState
import app.ui.MeetingViewModel
import app.ui.UpdateCheckState
import app.ui.UpdateRun
import com.lannotro.murmur.updates.ReleaseFile
import com.lannotro.murmur.updates.UpdateException
import com.sun.net.httpserver.HttpServer
import java.io.File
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout

@OptIn(ExperimentalCoroutinesApi::class)
class UpdatesTest {
    private val home = Files.createTempDirectory("murmur").toFile()
    /**
     * The feed's downloads and files are keyed by this name, so the app finds its own entry.
     */
    private val key = DesktopPlatform().platformName
    /**
     * 300000 bytes counting 0 to 255 over and over.
     */
    private val release = ByteArray(300_000) { it.toByte() }
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(release).joinToString("") { "%02x".format(it) }
    /**
     * Mutable so that feed() can add the feed page after the server has started.
     */
    private val pages = mutableMapOf("/murmur.bin" to release)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = pages[exchange.requestURI.path]
            // Length -1 sends no body, which a 404 needs.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let(out::write) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @BeforeTest
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        System.setProperty("murmur.version", "1.0.0")
        System.setProperty("murmur.updateFeed", "$base/feed.json")
        System.setProperty("murmur.installer", File(home, "installer").apply {
            // The escaped \$1 reaches the script as $1, its first argument.
            writeText("#!/bin/sh\necho \"\$1\" > ${File(home, "installed").path}\n")
            setExecutable(true)
        }.path)
    }

    @AfterTest
    fun tearDown() {
        server.stop(0)
        listOf("murmur.version", "murmur.updateFeed", "murmur.installer").forEach(System::clearProperty)
        Dispatchers.resetMain()
        home.deleteRecursively()
    }

    private fun feed(version: String, sha: String = sha256, urls: List<String> = listOf("$base/murmur.bin")) {
        // feed("1.1.0") lists just murmur.bin; several urls are quoted and joined with commas.
        pages["/feed.json"] = """{"version": "$version", "page": "$base/", "downloads": {"$key": "$base/murmur.bin"},
            "files": {"$key": {"urls": [${urls.joinToString { "\"$it\"" }}], "sha256": "$sha", "size": ${release.size}}}}""".toByteArray()
    }

    private fun start() = Murmur(home, DesktopPlatform()).apply { runBlocking { load() } }

    private fun viewModel(murmur: Murmur) = with(murmur) {
        MeetingViewModel(recorder, transcriber, settings, false, licensing, voices, updates, null, null, null, updateService)
    }

    private fun MeetingViewModel.awaitState(until: (LibraryState) -> Boolean) =
        runBlocking { withTimeout(10_000) { uiState.first(until) } }

    @Test
    fun theDailyCheckAnnouncesANewerVersionOnceADayAndHideKeepsItAway() = runBlocking {
        feed("1.1.0")
        val murmur = start()
        val viewModel = viewModel(murmur)
        murmur.updates.checkForUpdate()
        assertEquals("1.1.0", viewModel.awaitState { it.update != null }.update?.version)
        // A second check on the same day returns null, so no new announcement.
        assertNull(murmur.updates.checkForUpdate(), "a second check on the same day")

        viewModel.hideUpdate("1.1.0")
        viewModel.awaitState { it.update == null }
        // A fresh start waits until loaded and still shows no update.
        assertNull(viewModel(start()).awaitState { it.loaded }.update, "hidden after a restart too")
    }

    @Test
    fun checkNowSaysUpToDateForThisVersionAndFailsWhenTheServerIsDown() {
        feed("1.0.0")
        val viewModel = viewModel(start())
        viewModel.checkForUpdates()
        assertEquals(UpdateCheckState.UP_TO_DATE, viewModel.awaitState { it.updateCheck != UpdateCheckState.CHECKING }.updateCheck)

        // With the server stopped the check cannot reach the feed and ends FAILED.
        server.stop(0)
        viewModel.checkForUpdates()
        assertEquals(UpdateCheckState.FAILED, viewModel.awaitState { it.updateCheck != UpdateCheckState.CHECKING }.updateCheck)
    }

    @Test
    fun anUpdateDownloadedInTheAppIsHandedToTheInstallerAndTheNextStartSaysSo() {
        // The first URL answers 404, so the download has to go on to the second.
        feed("1.1.0", urls = listOf("$base/gone.bin", "$base/murmur.bin"))
        val murmur = start()
        val viewModel = viewModel(murmur)
        runBlocking { murmur.updates.checkForUpdate() }
        viewModel.awaitState { it.update != null }
        viewModel.updateInApp()
        // A finished download is READY with progress at exactly 1.
        assertEquals(1f, viewModel.awaitState { it.updateRun?.stage == UpdateRun.UpdateStage.READY }.updateRun?.progress)

        // restart = false lets the test go on; the installer records the path it was given, and
        // its bytes must be the release.
        murmur.updateService!!.installAndRestart("1.1.0", restart = false)
        assertEquals(release.toList(), File(File(home, "installed").readText().trim()).readBytes().toList())
        assertEquals("Murmur is updated to 1.1.0.", viewModel(start()).uiState.value.message)
        // The update message appears on the first start after the install and not on the next.
        assertNull(viewModel(start()).uiState.value.message, "said once")
    }

    @Test
    fun aReleaseFileWithTheWrongHashFailsWithTheUsersMessage() {
        feed("1.1.0", sha = "0".repeat(64))
        val murmur = start()
        val viewModel = viewModel(murmur)
        runBlocking { murmur.updates.checkForUpdate() }
        viewModel.awaitState { it.update != null }
        viewModel.updateInApp()
        val run = viewModel.awaitState { it.updateRun?.stage == UpdateRun.UpdateStage.FAILED }.updateRun
        assertEquals("The download of Murmur 1.1.0 was damaged. Try again, or download it in the browser.", run?.error)
        // The failed download is not kept as a valid release.
        assertFalse(murmur.updateService!!.isReleaseValid("1.1.0"))
    }

    @Test
    fun aDownloadDamagedAfterItsCheckIsNotHandedToTheInstaller() {
        val service = start().updateService!!
        // Downloads straight through the service, without the view model.
        runBlocking { service.downloadRelease("1.1.0", ReleaseFile(listOf("$base/murmur.bin"), sha256, release.size.toLong())) {} }
        // Reversed bytes keep the size but change the content, so only a hash check at install
        // time can catch it.
        File(home, "updates/1.1.0/murmur.bin").writeBytes(release.reversedArray())

        assertFailsWith<UpdateException> { service.installAndRestart("1.1.0", restart = false) }
        // The installer never ran, since it would have written this file.
        assertFalse(File(home, "installed").exists())
    }
}
