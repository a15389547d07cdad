package com.lannotro.murmur

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import app.ui.PlaceholderPainter
import com.lannotro.murmur.licensing.LicenseManager2
import com.lannotro.murmur.meeting.MeetingRecorder
import com.lannotro.murmur.meeting.MeetingStore
import com.lannotro.murmur.settings.SettingsRepository
import com.lannotro.murmur.settings.VoiceProfileStore
import com.lannotro.murmur.updates.UpdateChecker
import java.io.File
import java.net.URI
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path

/**
 * The program's parts over the data folder [home], joined as the start joins them. The update
 * feed comes from the `murmur.updateFeed` system property (none by default).
 */
class Murmur(home: File, val platform: Platform) {
    private val clock: () -> Long = System::currentTimeMillis
    val settings = SettingsRepository(Path(home.path, "settings.json"))
    val store = MeetingStore(Path(home.path, "meetings"), clock, platform::formatTimestamp)
    val voices = VoiceProfileStore(Path(home.path, "voices.json"), clock)
    val licensing = LicenseManager2(Path(home.path, "license.json"), settings, verifier = null, clock = clock)
    val transcriber = MeetingTranscriber(File(home, "models"), settings.settings) { licensing.state.value.isActive }
    val recorder = MeetingRecorder(store, transcriber, null, speakerNamer = voices) { settings.settings.value.rememberVoices }
    val updates = UpdateChecker(
        fetchFeed = { url -> URI(url).toURL().readText() },
        urls = listOfNotNull(System.getProperty("murmur.updateFeed")),
        currentVersion = platform.buildVersion ?: "0",
        platformKey = platform.platformName,
        settingsStore = settings,
        currentTimeProvider = clock,
    )

    /** The start-up loads, in order: settings, meetings (salvaging interrupted ones), voices, then the licence. */
    suspend fun load() {
        settings.loadSettings()
        store.loadMeetings()
        recorder.resumeActiveMeetings()
        voices.load()
        licensing.refresh()
    }
}

/** Starts Murmur over `~/.murmur`, or the folder the `murmur.home` system property names. */
fun main() {
    val home = File(System.getProperty("murmur.home") ?: File(System.getProperty("user.home"), ".murmur").path)
    val murmur = Murmur(home, DesktopPlatform())
    runBlocking { murmur.load() }
    application {
        Window(onCloseRequest = ::exitApplication, title = "Murmur", icon = PlaceholderPainter()) {
            with(murmur) {
                App(rememberLibraryViewModel(recorder, transcriber, settings, platform, licensing, voices, updates), platform)
            }
        }
    }
}
