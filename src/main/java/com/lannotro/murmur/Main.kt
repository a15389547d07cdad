/*
 * Builds the whole program from one data folder and a set of system properties, then runs the
 * Compose window. Murmur constructs its parts in dependency order, so the stores come before the
 * recorder and the settings before licensing, transcription and summaries. All parts share one
 * clock and the settings flow. Parts whose property is unset are left null. main builds Murmur,
 * blocks on load() before opening the window so the interface starts with the data in memory, and
 * runs the hourly update loop in a LaunchedEffect for the application's lifetime.
 */
package com.lannotro.murmur

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import app.ui.AudioCapture
import app.ui.AudioCompressor
import app.ui.AudioCompressor2
import app.ui.FileCalendarSource
import app.ui.FileDrop
import app.ui.FileMicUserSource
import app.ui.PlaceholderPainter
import app.ui.PocketsphinxSpeech
import com.lannotro.murmur.licensing.Checkout
import com.lannotro.murmur.licensing.JdkHttpClient
import com.lannotro.murmur.licensing.LicenseManager
import com.lannotro.murmur.licensing.LicenseManager2
import com.lannotro.murmur.licensing.LicenseStorage
import com.lannotro.murmur.licensing.PreferencesLicenseStorage
import com.lannotro.murmur.meeting.MeetingRecorder
import com.lannotro.murmur.meeting.MeetingStore
import com.lannotro.murmur.settings.SettingsRepository
import com.lannotro.murmur.settings.VoiceProfileStore
import com.lannotro.murmur.summary.LlamaSummaryEngine
import com.lannotro.murmur.summary.ModelDownloader
import com.lannotro.murmur.updates.DesktopUpdateService
import com.lannotro.murmur.updates.UpdateChecker
import com.lannotro.murmur.updates.UpdateService
import com.sun.management.OperatingSystemMXBean
import java.io.File
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.URI
import java.util.Properties
import javax.sound.sampled.spi.MixerProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path

/**
 * The program's parts over the data folder [home], joined as the start joins them, with the trial
 * marks in [keychain], the user's own store outside the data folder. The update feed comes from
 * the `murmur.updateFeed` system property (none by default); the host's installer command from
 * `murmur.installer` (none: this build doesn't install updates itself).
 */
class Murmur(home: File, val platform: Platform, keychain: LicenseStorage = PreferencesLicenseStorage()) {
    /**
     * One clock is shared by the stores, the licence, the summaries and the update checker, so
     * their timestamps agree and can be replaced in one place.
     */
    private val clock: () -> Long = System::currentTimeMillis
    val settings = SettingsRepository(Path(home.path, "settings.json"))
    /**
     * The store takes platform::formatTimestamp to show meeting times in the user's locale and
     * time zone.
     */
    val store = MeetingStore(Path(home.path, "meetings"), clock, platform::formatTimestamp)
    val voices = VoiceProfileStore(Path(home.path, "voices.json"), clock)
    /**
     * The licence, with the trial marks also kept in [keychain], the store client at the
     * `murmur.licenseApi` system property, else the store's own address, and the checkout links
     * read from the file the `murmur.checkout` system property names (none without it). The
     * vendor's public key and product ids are not in this build: offline keys are refused as
     * unchecked, store keys as another product's.
     */
    val licensing = LicenseManager2(
        Path(home.path, "license.json"), settings, verifier = null, clock = clock,
        token = System.getProperty("murmur.checkout")?.let(::readCheckout),
        server = LicenseManager(
            JdkHttpClient(),
            allowedProductIds = emptySet(),
            instanceNameProvider = { InetAddress.getLocalHost().hostName },
            baseUrl = System.getProperty("murmur.licenseApi") ?: "https://api.lemonsqueezy.com/v1/licenses",
        ),
        usageTracker = keychain,
    )
    /**
     * Transcription: on the speech engine the `murmur.speech` system property names (the stand-in
     * over that pocketsphinx_continuous program; none without it), with the speech models
     * downloaded from the catalogue at the `murmur.speechModels` location (none by default).
     */
    val transcriber = MeetingTranscriber(
        File(home, "models"),
        settings.settings,
        System.getProperty("murmur.speech")?.let { PocketsphinxSpeech(File(it)) },
        System.getProperty("murmur.speechModels"),
    ) { licensing.state.value.isActive }

    /**
     * Recording: the capture helper the `murmur.capture` system property names, with the
     * comma-separated arguments of `murmur.captureArgs`; the audio tool `murmur.audioTool` names,
     * else on Windows the murmur-audio.exe beside the packaged app (`jpackage.app-path`), else
     * macOS's afconvert where there is one.
     */
    val capture = System.getProperty("murmur.capture")?.let { helper ->
        AudioCapture(File(helper), System.getProperty("murmur.captureArgs").orEmpty().split(',').filter { it.isNotEmpty() })
    }
    /**
     * An elvis chain in which the first non-null tool wins: the explicit property, then a tool in
     * the packaged app's folder (parentFile of jpackage.app-path), then the fallback, which may
     * give none.
     */
    val compressor = System.getProperty("murmur.audioTool")?.let { AudioCompressor2(File(it)) }
        ?: AudioCompressor2.create(System.getProperty("jpackage.app-path")?.let { File(it).parentFile })
        ?: AudioCompressor.createIfSupported()
    /**
     * The lambda reads rememberVoices from the settings flow each time it is called, so a change
     * takes effect without rebuilding the recorder.
     */
    val recorder = MeetingRecorder(store, transcriber, capture, audioConverter = compressor, speakerNamer = voices) { settings.settings.value.rememberVoices }

    /** The apps using the microphone, read from the file `murmur.micUsers` names; none without it. */
    val micUsers = System.getProperty("murmur.micUsers")?.let { FileMicUserSource(File(it)) }

    /** The calendar, read from the file `murmur.calendar` names; none without it. */
    val calendar = System.getProperty("murmur.calendar")?.let { FileCalendarSource(File(it)) }

    /**
     * The AI summaries: their models in the models folder, written by the `llama-server` the
     * `murmur.llamaServer` system property names, else `<home>/llama-server`.
     */
    val summaryModels = ModelDownloader(File(home, "models"))
    /**
     * The server path is the property's value, else the llama-server file inside the data folder.
     */
    val summaries = LlamaSummaryEngine(
        File(System.getProperty("murmur.llamaServer") ?: File(home, "llama-server").path),
        summaryModels,
        settings.settings,
        memoryMb = (ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean).totalMemorySize / 1_048_576,
        clock = clock,
    )
    /**
     * Without the murmur.updateFeed property, listOfNotNull gives an empty url list. An unknown
     * build version counts as "0".
     */
    val updates = UpdateChecker(
        fetchFeed = { url -> withContext(Dispatchers.IO) { URI(url).toURL().readText() } },
        urls = listOfNotNull(System.getProperty("murmur.updateFeed")),
        currentVersion = platform.buildVersion ?: "0",
        platformKey = platform.platformName,
        settingsStore = settings,
        currentTimeProvider = clock,
    )
    /**
     * Null without murmur.installer, so no update is installed from within the program.
     */
    val updateService: UpdateService? =
        System.getProperty("murmur.installer")?.let { DesktopUpdateService(File(home, "updates"), it) }

    /** The start-up loads, in order: settings, meetings (salvaging interrupted ones), voices, then the licence. */
    suspend fun load() {
        // Settings load first, so the parts holding settings.settings see the saved values from
        // the start.
        settings.loadSettings()
        store.loadMeetings()
        // Runs after loadMeetings, so the meetings it resumes are already in the store.
        recorder.resumeActiveMeetings()
        voices.load()
        // The licence is refreshed last, after the settings it reads have been loaded.
        licensing.refresh()
    }

    /** Checks for updates every hour; [UpdateChecker.checkForUpdate] lets one through a day. */
    suspend fun checkForUpdates(): Nothing {
        // Never returns; the loop ends only when the LaunchedEffect's scope is cancelled as the
        // application closes.
        while (true) {
            updates.checkForUpdate()
            // 60 × 60 × 1000 = 3_600_000 ms, one hour between checks.
            delay(60 * 60 * 1000L)
        }
    }
}

/**
 * The [Checkout] in the properties file [path]: its fields by their names, `buyUrl` required,
 * the others left out where there are none.
 */
private fun readCheckout(path: String): Checkout {
    // A missing file makes reader() throw while Murmur is being built. A key absent from the file
    // gives null from getProperty.
    val fields = Properties().apply { File(path).reader().use(::load) }
    return Checkout(
        buyUrl = fields.getProperty("buyUrl"),
        price = fields.getProperty("price"),
        subscribeUrl = fields.getProperty("subscribeUrl"),
        monthlyPrice = fields.getProperty("monthlyPrice"),
        manageUrl = fields.getProperty("manageUrl"),
        by = fields.getProperty("by"),
    )
}

/**
 * Starts Murmur over `~/.murmur`, or the folder the `murmur.home` system property names. The
 * `murmur.mixer` property names a javax.sound mixer provider class that plays the meeting audio in
 * place of the system's default mixer.
 */
fun main() {
    // Without murmur.home, the data folder is .murmur in the user's home folder.
    val home = File(System.getProperty("murmur.home") ?: File(System.getProperty("user.home"), ".murmur").path)
    // The class must have a public constructor with no arguments. A missing class or constructor
    // throws before any window opens.
    val mixer = System.getProperty("murmur.mixer")?.let { Class.forName(it).getConstructor().newInstance() as MixerProvider }
    val murmur = Murmur(home, DesktopPlatform(mixer))
    // runBlocking holds the main thread until every load step has finished.
    runBlocking { murmur.load() }
    application {
        // Keyed on murmur, so the update loop starts once and is not restarted on recomposition.
        LaunchedEffect(murmur) { murmur.checkForUpdates() }
        // Closing the window ends the whole application.
        Window(onCloseRequest = ::exitApplication, title = "Murmur", icon = PlaceholderPainter()) {
            with(murmur) {
                // with(murmur) lets this call read Murmur's parts by their bare names.
                val viewModel = rememberLibraryViewModel(recorder, transcriber, settings, platform, licensing, voices, updates, summarizer = summaries, installer = updateService, micUsers = micUsers, calendar = calendar)
                // FileDrop wraps App and receives the same view model as the app itself.
                FileDrop(viewModel) { App(viewModel, platform) }
            }
        }
    }
}
