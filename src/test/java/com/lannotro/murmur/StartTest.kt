/*
 * Checks that a meeting imported by one Murmur is read from the data folder by a second Murmur
 * over the same folder, then listed and selectable in a new view model. Main is unconfined, so the
 * view model's state reflects the loaded store without waiting. The folder is the only thing the
 * two Murmurs share.
 */
package com.lannotro.murmur

import app.ui.MeetingViewModel
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain

@OptIn(ExperimentalCoroutinesApi::class)
class StartTest {
    private val home = Files.createTempDirectory("murmur").toFile()

    @BeforeTest
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @AfterTest
    fun tearDown() {
        Dispatchers.resetMain()
        home.deleteRecursively()
    }

    private fun viewModel(murmur: Murmur) = with(murmur) {
        MeetingViewModel(recorder, transcriber, settings, false, licensing, voices, updates, null, null, null, null)
    }

    @Test
    fun aMeetingSavedInTheDataFolderIsListedAndSelectedAfterAStart() = runBlocking {
        val audio = File(home, "standup.wav").apply { writeBytes(ByteArray(44)) }
        // The first Murmur only imports; copy = true puts the audio in the data folder.
        Murmur(home, DesktopPlatform()).apply { load() }.store.importMeeting(audio.path, "Standup", copy = true)

        val restarted = Murmur(home, DesktopPlatform()).apply { load() }
        val viewModel = viewModel(restarted)
        val listed = viewModel.uiState.value.meetings
        assertEquals(listOf("Standup"), listed.map { it.title })

        // Selecting by the listed id fills the selected meeting in the state.
        viewModel.selectMeeting(listed.single().id)
        assertEquals("Standup", viewModel.uiState.value.selected?.title)
    }
}
