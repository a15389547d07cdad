package com.lannotro.murmur

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ui.CalendarSource
import app.ui.MainScreen
import app.ui.MeetingViewModel
import app.ui.MicUserSource
import app.ui.MurmurTheme
import app.ui.TranscriptionEngine
import app.ui.isDarkTheme
import com.lannotro.murmur.licensing.LicenseManager2
import com.lannotro.murmur.meeting.MeetingRecorder
import com.lannotro.murmur.settings.SettingsRepository
import com.lannotro.murmur.settings.VoiceProfileStore
import com.lannotro.murmur.summary.SummaryEngine
import com.lannotro.murmur.updates.UpdateChecker
import com.lannotro.murmur.updates.UpdateService

/**
 * Root composable: applies the theme from the current settings and shows [MainScreen]
 * for the given [viewModel] and [platform].
 */
@Composable
fun App(viewModel: MeetingViewModel, platform: Platform) {
    // Collection pauses while the lifecycle is below STARTED, so theme changes made meanwhile show
    // up on return.
    val models by viewModel.models.collectAsStateWithLifecycle()
    // Recomputed on each state emission, so a settings change re-themes the whole screen.
    val dark = isDarkTheme(models.settings.theme)

    MurmurTheme(darkTheme = dark) {
        MainScreen(viewModel, platform)
    }
}

/**
 * Returns the cross-platform [MeetingViewModel] from the current view model store owner,
 * creating it from the given dependencies through a remembered initializer.
 *
 * @param recorder the meeting recorder.
 * @param transcriber the transcription engine.
 * @param settings the settings repository.
 * @param platform host-specific services.
 */
@Composable
fun rememberLibraryViewModel(
    recorder: MeetingRecorder,
    transcriber: TranscriptionEngine,
    settings: SettingsRepository,
    platform: Platform,
    licensing: LicenseManager2? = null,
    voices: VoiceProfileStore? = null,
    updates: UpdateChecker? = null,
    summarizer: SummaryEngine? = null,
    installer: UpdateService? = null,
    micUsers: MicUserSource? = null,
    calendar: CalendarSource? = null,
): MeetingViewModel {

    // Keyed on every dependency so a fresh initializer is built when any of them changes. The view
    // model store still returns the instance it already holds, so the initializer only runs when
    // none exists yet.
    val initializer = remember<CreationExtras.() -> MeetingViewModel>(
        recorder, transcriber, settings, platform, licensing, voices, updates, summarizer, installer, micUsers, calendar
    ) {
        {
            createViewModel(
                recorder, transcriber, settings, platform,
                licensing, voices, updates,
                summarizer, installer,
                micUsers, calendar,
                this
            )
        }
    }
    return viewModel(initializer = initializer)
}

private fun createViewModel(
    recorder: MeetingRecorder,
    transcriber: TranscriptionEngine,
    settings: SettingsRepository,
    platform: Platform,
    licensing: LicenseManager2?,
    voices: VoiceProfileStore?,
    updateChecker: UpdateChecker?,
    summaryEngine: SummaryEngine?,
    updateService: UpdateService?,
    micUsers: MicUserSource?,
    calendar: CalendarSource?,
    extras: CreationExtras
): MeetingViewModel {
    // A platform with no capture inputs, i.e. an empty permissions list, gets false here. Account
    // and share sink come from the platform and stay null where it does not provide them.
    return MeetingViewModel(
        recorder = recorder,
        transcriber = transcriber,
        settings = settings,
        canRequestMicPermission = platform.permissions.isNotEmpty(),
        licenseManager = licensing,
        voiceProfileStore = voices,
        updateChecker = updateChecker,
        account = platform.account,
        shareSink = platform.shareSink,
        summaryEngine = summaryEngine,
        updateService = updateService,
        micUserSource = micUsers,
        calendarSource = calendar,
    )
}
