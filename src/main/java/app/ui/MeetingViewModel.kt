/*
 * The view model joins the meeting store, the settings and the transcriber, along with optional
 * licence, update, summary, voice, calendar and microphone services, into one LibraryState flow
 * and two model-state flows. Its property initialisers and init blocks run in source order at
 * construction; they seed these flows and launch collectors that keep them in step with their
 * sources for the view model's life. Screen actions change the flows at once, then run suspend
 * work in viewModelScope. Long work is serialised: one recording at a time through recordingJob,
 * summaries behind a mutex, and transcriptions through a channel read by a single loop.
 */
package app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lannotro.murmur.licensing.LicenseManager2
import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.MeetingRecorder
import com.lannotro.murmur.meeting.MeetingTranscript
import com.lannotro.murmur.meeting.TextMatch
import com.lannotro.murmur.meeting.TranscriptEditor
import com.lannotro.murmur.settings.Settings
import com.lannotro.murmur.settings.SettingsRepository
import com.lannotro.murmur.settings.VoiceProfileStore
import com.lannotro.murmur.summary.ModelTier
import com.lannotro.murmur.summary.SummaryEngine
import com.lannotro.murmur.updates.UpdateChecker
import com.lannotro.murmur.updates.UpdateException
import com.lannotro.murmur.updates.UpdateService
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Bumped after a summary model download, so the summary model state is read again. */
data class SummaryState(val revision: Int = 0)

/**
 * The library's view model: holds the [LibraryState] the screens render from and the speech
 * model state, and runs the screens' actions in [viewModelScope].
 */
class MeetingViewModel(
    val recorder: MeetingRecorder,
    val transcriber: TranscriptionEngine,
    settings: SettingsRepository,
    val canRequestMicPermission: Boolean,
    val licenseManager: LicenseManager2?,
    val voiceProfileStore: VoiceProfileStore?,
    val updateChecker: UpdateChecker?,
    val account: AccountPort?,
    val shareSink: ShareForSharing?,
    val summaryEngine: SummaryEngine?,
    val updateService: UpdateService?,
    /** The apps using the microphone, for the record prompt; null where the host has no list. */
    val micUserSource: MicUserSource? = null,
    /** The calendar recordings take their titles from; null where there is none. */
    val calendarSource: CalendarSource? = null,
) : ViewModel() {

    /**
     * The constructor's settings, kept for the methods; the init blocks read the parameter itself.
     */
    val settingsRepository: SettingsRepository = settings

    /**
     * Milliseconds since the epoch, read anew on each call.
     */
    val clock: () -> Long = System::currentTimeMillis

    /** Starts with the message a finished install left behind, if any. */
    val uiState = MutableStateFlow(
        LibraryState(selfUpdate = updateService != null, message = updateService?.installState?.let(::installMessage)),
    )

    /** The speech model chosen in the first-run setup, saved only when the setup ends. */
    private var setupModelId: String? = null

    /**
     * Seeded from the settings' current value, so the model state is complete before the collector
     * in the init below first runs.
     */
    val mutableModels = MutableStateFlow(modelsState(settings.settings.value))

    val models: StateFlow<ModelsState> = mutableModels.asStateFlow()

    /**
     * Eagerly starts collecting at construction and keeps going, and the initial value comes from
     * the seeded model state, so a value is there before MappingFlow emits.
     */
    val downloadState: StateFlow<DownloadState> =
        MappingFlow(models, this).stateIn(viewModelScope, SharingStarted.Eagerly, downloadStateOf(mutableModels.value))

    /**
     * Only changes of the revision matter: the summary init combines this flow, and since a
     * StateFlow drops equal values, bumping the number is what forces a new emission.
     */
    val summaryFlow = MutableStateFlow(SummaryState())

    /**
     * Reset when the call prompt is answered.
     */
    var micActivity = MicActivityTracker()

    init {
        // The list follows the store and the search query; the selection follows its meeting's
        // latest version and clears when the meeting is gone.
        viewModelScope.launch {
            // The query is mapped out and made distinct so that the collector's own uiState
            // update, and every other change to uiState, does not refilter the list unless the
            // query itself changed.
            combine(recorder.store.meetings, uiState.map { it.query }.distinctUntilChanged()) { meetings, query ->
                meetings to query
            }.collect { (meetings, query) ->
                uiState.update { state ->
                    state.copy(
                        loaded = true,
                        meetings = meetings.filter { it.matchesQuery(query) },
                        totalMeetings = meetings.size,
                        selected = state.selected?.let { selected -> meetings.firstOrNull { it.id == selected.id } },
                    )
                }
            }
        }
        viewModelScope.launch {
            // Keeps the downloading and failed maps across a settings change and rebuilds the
            // rest, so a language or model change re-reads what is installed.
            settings.settings.collect { value -> mutableModels.update { modelsState(value, it.downloading, it.failed) } }
        }
        // Without an update checker the update field stays at its initial value.
        updateChecker?.let { checker ->
            viewModelScope.launch { checker.updates.collect { update -> uiState.update { it.copy(update = update) } } }
        }
    }

    private fun modelsState(
        settings: Settings,
        downloading: Map<String, Float> = emptyMap(),
        failed: Map<String, String> = emptyMap(),
    ): ModelsState {
        // The installed set is worked out over the main choices plus the caption and speaker
        // models, while options lists only the main choices.
        val all = transcriber.modelChoices + transcriber.livePreviewModel + transcriber.speakerModelOption
        // selectedId prefers the saved modelId, then a choice made during setup, then the default.
        // For example, with no saved model and "b" picked in setup, it is "b".
        return ModelsState(
            options = transcriber.modelChoices,
            selectedId = settings.modelId ?: setupModelId ?: transcriber.defaultModelId,
            installed = all.filter { transcriber.isModelInstalled(it.id) }.map { it.id }.toSet(),
            downloading = downloading,
            failed = failed,
            settings = settings,
            captionModel = transcriber.livePreviewModel,
            speakerModel = transcriber.speakerModelOption,
            defaultId = transcriber.defaultModelId,
        )
    }

    /** The first model still to install decides the state; none left means Ready. */
    fun downloadStateOf(state: ModelsState): DownloadState {
        // Only the first missing model is reported. If that model is in both maps, failure is
        // checked first, so a failed model shows as failed rather than downloading.
        val model = state.missingModels(state.selectedId, state.settings.language).firstOrNull()
            ?: return DownloadState.Ready
        state.failed[model.id]?.let { return DownloadState.DownloadFailed(model, it) }
        state.downloading[model.id]?.let { return DownloadState.Downloading(model, it) }
        return DownloadState.NeedsModel(model)
    }

    /** Shows the meeting [meetingId], or none for null. */
    fun selectMeeting(meetingId: String?) {
        // Looks the id up in the store's current list; an unknown id gives the same null selection
        // as passing null.
        uiState.update { state ->
            state.copy(selected = recorder.store.meetings.value.firstOrNull { it.id == meetingId })
        }
    }

    fun setQuery(query: String) {
        uiState.update { it.copy(query = query) }
    }

    fun dismissMessage() {
        uiState.update { it.copy(message = null) }
    }

    /** Applies [transform] to the meeting [meetingId] in the store, which saves and publishes it. */
    private fun updateMeeting(meetingId: String, transform: (Meeting) -> Meeting) {
        // The caller does not wait: the store call runs in a new coroutine.
        viewModelScope.launch { recorder.store.updateMeeting(meetingId, transform) }
    }

    /**
     * A meeting with no transcript keeps none; the edit is not applied.
     */
    private fun editTranscript(meetingId: String, edit: (MeetingTranscript) -> MeetingTranscript) =
        updateMeeting(meetingId) { meeting -> meeting.copy(transcript = meeting.transcript?.let(edit)) }

    /** Saves corrected lines, highest index first, so a line emptied out shifts none still to apply. */
    fun saveLines(meetingId: String, lines: Map<Int, String>) = editTranscript(meetingId) { transcript ->
        lines.entries.sortedWith(EntryKeyComparator()).fold(transcript) { edited, (index, text) ->
            TranscriptEditor.editUtterance(edited, index, text)
        }
    }

    fun replaceOne(meetingId: String, match: TextMatch, replacement: String) =
        editTranscript(meetingId) { TranscriptEditor.replaceMatch(it, match, replacement) }

    /**
     * replaceAll returns a pair, and only its transcript is kept.
     */
    fun replaceAll(meetingId: String, find: String, replacement: String, matchCase: Boolean) =
        editTranscript(meetingId) { TranscriptEditor.replaceAll(it, find, replacement, matchCase).first }

    /**
     * Names the [voice] of the meeting [meetingId]; a blank name clears it. With remember voices
     * on, the name is also enrolled with that voice's print, so later meetings get it.
     */
    fun nameVoice(meetingId: String, voice: Int, name: String) {
        viewModelScope.launch {
            // Trimming makes a name of only spaces count as blank, so it clears the name.
            val named = name.trim()
            // The store's updated meeting is used below to find the voice print; null when the
            // meeting is gone, which skips enrolment.
            val meeting = recorder.store.updateMeeting(meetingId) {
                it.copy(speakerNames = if (named.isEmpty()) it.speakerNames - voice else it.speakerNames + (voice to named))
            }
            val print = meeting?.transcript?.voices?.firstOrNull { it.voice == voice }
            // All four must hold to enrol: a non-blank name, a print for this voice, a non-empty
            // embedding, and remember voices on at this moment.
            if (named.isNotEmpty() && print != null && print.embedding.isNotEmpty() && settingsRepository.settings.value.rememberVoices) {
                voiceProfileStore?.enroll(named, print.embedding)
            }
        }
    }

    fun renameMeeting(meetingId: String, title: String) {
        viewModelScope.launch { recorder.store.renameMeeting(meetingId, title) }
    }

    fun deleteMeeting(meetingId: String) {
        viewModelScope.launch { recorder.store.deleteMeeting(meetingId) }
    }

    /** The summary models: recommended, in use, installed, downloading and failed. */
    val summaryModels = MutableStateFlow(SummaryModelsState(null, null, emptySet(), emptyMap(), emptyMap()))

    /** Summaries are written one at a time; the others wait as queued. */
    private val summaryLock = Mutex()

    /**
     * This init relies on summaryModels and summaryFlow being declared above it, since
     * initialisers run in order.
     */
    init {
        // The model files are read again when a download or delete bumps the revision, and the
        // model in use when the settings change.
        summaryEngine?.let { engine ->
            viewModelScope.launch {
                // The combined value is discarded; any emission of either flow is only a cue to
                // re-read the engine. It first fires once both flows have a value.
                combine(summaryFlow, settings.settings) { _, _ -> }.collect {
                    // Only the recommended, selected and installed fields change here; downloading
                    // and failed belong to downloadSummaryModel.
                    summaryModels.update { state ->
                        state.copy(
                            recommended = engine.recommended,
                            selected = engine.currentModel(),
                            installed = ModelTier.entries.filter(engine::isDownloaded).toSet(),
                        )
                    }
                }
            }
        }
    }

    /** The AI summary part of the meeting [meetingId]'s notes; null without a summary engine. */
    fun aiSummaryUi(meetingId: String, state: LibraryState, models: SummaryModelsState): AiSummaryUi? {
        summaryEngine ?: return null
        val tier = models.selected
        // With no model in use, tier is null and the installed check is false, so the UI gets a
        // null tier that is not installed.
        return AiSummaryUi(tier, tier in models.installed, state.summaryRuns[meetingId], state.summaryErrors[meetingId])
    }

    /**
     * Writes the AI summary of the meeting [meetingId] with the model in use, in place of the one
     * it has; a missing model is downloaded first. What failed becomes the meeting's summary error.
     */
    fun regenerateSummary(meetingId: String) {
        val engine = summaryEngine ?: return
        // A meeting already queued, downloading or writing is not started twice; its summaryRuns
        // entry lasts from here until the finally below.
        if (meetingId in uiState.value.summaryRuns) return
        // QUEUED is shown before waiting on the lock, so a meeting behind another run shows as
        // waiting.
        setSummaryRun(meetingId, SummaryRun(SummaryRun.Stage.QUEUED))
        // Clears an earlier error so the notes no longer show it while the new run goes.
        uiState.update { it.copy(summaryErrors = it.summaryErrors - meetingId) }
        viewModelScope.launch {
            // The message prefix follows the current step, so the catch can report whether the
            // download or the writing failed.
            var failure = "The summary could not be written"
            try {
                summaryLock.withLock {
                    // This failure is caught below and shown as the meeting's summary error, with
                    // the writing prefix.
                    val tier = engine.currentModel() ?: throw IOException("No summary model fits this computer's memory.")
                    if (!engine.isDownloaded(tier)) {
                        failure = "The summary model could not be downloaded"
                        fetchSummaryModel(engine, tier) { setSummaryRun(meetingId, SummaryRun(SummaryRun.Stage.DOWNLOADING, it)) }
                        failure = "The summary could not be written"
                    }
                    setSummaryRun(meetingId, SummaryRun(SummaryRun.Stage.WRITING))
                    // A meeting deleted while waiting ends the run quietly; the finally still
                    // clears its entry.
                    val meeting = recorder.store.findMeeting(meetingId) ?: return@withLock
                    val summary = engine.summarize(meeting, tier) { setSummaryRun(meetingId, SummaryRun(SummaryRun.Stage.WRITING, it)) }
                    recorder.store.updateMeeting(meetingId) { it.copy(aiSummary = summary) }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing viewModelScope is not recorded as a
                // summary error.
                throw e
            } catch (e: Exception) {
                // Only the first line: llama-server's errors carry its recent output after it.
                val reason = e.message?.lineSequence()?.first()?.trimEnd(':') ?: e.javaClass.simpleName
                uiState.update { it.copy(summaryErrors = it.summaryErrors + (meetingId to "$failure: $reason")) }
            } finally {
                // The run entry goes in every outcome, including cancellation, so the meeting can
                // be summarised again.
                uiState.update { it.copy(summaryRuns = it.summaryRuns - meetingId) }
            }
        }
    }

    /**
     * Overwrites the meeting's entry, so each stage or progress value replaces the one before.
     */
    private fun setSummaryRun(meetingId: String, run: SummaryRun) =
        uiState.update { it.copy(summaryRuns = it.summaryRuns + (meetingId to run)) }

    /** Removes the AI summary of the meeting [meetingId]. */
    fun removeSummary(meetingId: String) {
        // The error is cleared at once, while the summary itself is removed by the store in the
        // background.
        uiState.update { it.copy(summaryErrors = it.summaryErrors - meetingId) }
        updateMeeting(meetingId) { it.copy(aiSummary = null) }
    }

    /** Downloads the summary model [tier], with its progress and failure in [summaryModels]. */
    fun downloadSummaryModel(tier: ModelTier) {
        val engine = summaryEngine ?: return
        // A tier already downloading is ignored, so a second tap starts no second download.
        if (tier in summaryModels.value.downloading) return
        // The tier is shown at 0 and its earlier failure cleared before the download starts.
        summaryModels.update { it.copy(downloading = it.downloading + (tier to 0f), failed = it.failed - tier) }
        viewModelScope.launch {
            try {
                fetchSummaryModel(engine, tier) { p -> summaryModels.update { it.copy(downloading = it.downloading + (tier to p)) } }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The failure is kept per tier until the next attempt clears it.
                summaryModels.update { it.copy(failed = it.failed + (tier to "The model could not be downloaded: ${e.message}")) }
            } finally {
                // Removed in every outcome, so the download can be tried again.
                summaryModels.update { it.copy(downloading = it.downloading - tier) }
            }
        }
    }

    /** Deletes the summary model [tier] from the disk. */
    fun deleteSummaryModel(tier: ModelTier) {
        val engine = summaryEngine ?: return
        // The delete runs on the caller's thread before the revision bump.
        engine.deleteModel(tier)
        // The bump makes the summary init re-read the installed tiers.
        summaryFlow.update { it.copy(revision = it.revision + 1) }
    }

    /** Writes the summaries with [tier] from now on ([Settings.summaryModel]). */
    fun selectSummaryModel(tier: ModelTier) {
        // The summary init also follows the settings, so the model in use refreshes once this is
        // saved.
        viewModelScope.launch { settingsRepository.updateSettings { it.copy(summaryModel = tier.id) } }
    }

    /** Downloads [tier] through [SummaryCountUpdater], handing its progress to [onProgress]. */
    private suspend fun fetchSummaryModel(engine: SummaryEngine, tier: ModelTier, onProgress: (Float) -> Unit) = coroutineScope {
        // The progress collector is a child of this coroutineScope, which does not return until
        // its children end.
        val progress = launch { engine.downloadProgress(tier).collect(onProgress) }
        try {
            SummaryCountUpdater(engine, tier, this@MeetingViewModel).runSuspend(this)
        } finally {
            // Cancelling the collector in finally lets the scope return once the download returns
            // or throws, whatever the progress flow does.
            progress.cancel()
        }
    }

    /** Ticks the action item [key] of the meeting [meetingId] done, or back to open. */
    fun toggleActionItem(meetingId: String, key: String) = updateMeeting(meetingId) {
        val done = it.doneActionItems
        // Toggles membership: a key in the set is removed, otherwise added; for example, with "a"
        // done, toggling "a" reopens it.
        it.copy(doneActionItems = if (key in done) done - key else done + key)
    }

    init {
        // The licence state feeds the badge and the gate. It is worked out again every hour, so the
        // trial ends while the app stays open and a subscription is confirmed with the store when due.
        licenseManager?.let { manager ->
            viewModelScope.launch {
                // canRecord mirrors whether the licence state is active.
                manager.state.collect { license -> uiState.update { it.copy(license = license, canRecord = license.isActive) } }
            }
            viewModelScope.launch {
                // Runs until viewModelScope is cancelled; delay is where that cancellation takes
                // effect.
                while (true) {
                    LicenseCheckLauncher(manager).launch(this)
                    // 60 × 60 × 1000 = 3,600,000 ms, one hour between checks.
                    delay(60 * 60 * 1000L)
                }
            }
        }
    }

    /**
     * The licence gate of recording, importing and transcribing: true during the trial or with a
     * licence in force; otherwise false, with the licence sheet up to say why. Meetings, notes and
     * exports are not gated.
     */
    private fun licenseAllows(): Boolean {
        // Reads the licence state afresh. Without a licence manager the comparison is false, so
        // the gate closes and the sheet opens.
        if (licenseManager?.refreshState()?.isActive == true) return true
        uiState.update { it.copy(licenseSheet = LicenseSheetUi()) }
        return false
    }

    fun openLicense(open: Boolean) = uiState.update { it.copy(licenseSheet = if (open) LicenseSheetUi() else null) }

    /** Activates [key]; the sheet shows Checking… until the verdict replaces it. */
    fun activateLicense(key: String) {
        val manager = licenseManager ?: return
        // The existing sheet is kept with activating set, or a new one is opened when none is up.
        uiState.update { it.copy(licenseSheet = (it.licenseSheet ?: LicenseSheetUi()).copy(activating = true)) }
        viewModelScope.launch { LicenseStatusUpdater(manager, key, this@MeetingViewModel).launch(this) }
    }

    /** "Check again": confirms the subscription with the store now. */
    fun checkLicense() {
        val manager = licenseManager ?: return
        // As with activation, the sheet is opened if needed and its other fields are kept.
        uiState.update { it.copy(licenseSheet = (it.licenseSheet ?: LicenseSheetUi()).copy(checking = true)) }
        viewModelScope.launch { LicenseMessageUpdater(manager, this@MeetingViewModel).launch(this) }
    }

    /** "Remove from this computer": frees the key's place here and goes back to the trial. */
    fun removeLicense() {
        val manager = licenseManager ?: return
        viewModelScope.launch { releaseLicense(this@MeetingViewModel, manager) }
    }

    /** "Check now": shows Checking… until the feed answers. */
    fun checkForUpdates() {
        val checker = updateChecker ?: return
        // Set before the launch, so Checking… shows at once.
        uiState.update { it.copy(updateCheck = UpdateCheckState.CHECKING) }
        viewModelScope.launch { UpdateCheckLauncher(checker, this@MeetingViewModel).launch(this) }
    }

    /** Downloads the known update's release file in the app. */
    fun updateInApp() {
        // Nothing happens without a known update, a file for it or an update service.
        val update = uiState.value.update ?: return
        val file = update.file ?: return
        val service = updateService ?: return
        // The run is shown as downloading before the launch, so the UI reacts at once.
        uiState.update { it.copy(updateRun = UpdateRun(update.version, UpdateRun.UpdateStage.DOWNLOADING)) }
        viewModelScope.launch { downloadUpdate(this@MeetingViewModel, service, update, file) }
    }

    /** Installs the downloaded update and restarts, unless [restartHint] says to wait. */
    fun restartToUpdate() {
        val state = uiState.value
        // Only a download in the READY stage can be installed.
        val run = state.updateRun?.takeIf { it.stage == UpdateRun.UpdateStage.READY } ?: return
        val service = updateService ?: return
        // Any hint from restartHint blocks the restart; the UI shows that hint instead.
        if (restartHint(state) != null) return
        // Installing runs on the IO dispatcher, off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                service.installAndRestart(run.version)
            } catch (e: UpdateException) {
                // The version is kept and the run is marked FAILED with the exception's message.
                uiState.update { it.copy(updateRun = run.copy(stage = UpdateRun.UpdateStage.FAILED, error = e.message)) }
            }
        }
    }

    /** Hide: the notice stays away until a newer version is out. */
    fun hideUpdate(version: String) {
        viewModelScope.launch { updateChecker?.dismissUpdate(version) }
    }

    /** Imports the picked [file] as a meeting, where it is, and queues its transcription. */
    fun enqueue(file: PickedFile) = importFiles(listOf(file), copyFile = false)

    /**
     * Imports the audio files among [files] as meetings, copied into the library when [copyFile]
     * is set, and queues their transcription; the other files are named as not audio.
     */
    fun importFiles(files: List<PickedFile>, copyFile: Boolean) {
        // With the gate closed nothing is imported and the non-audio names are not reported
        // either.
        if (!licenseAllows()) return
        // The text after the last dot is compared lower-cased, so "Talk.MP3" is tested as "mp3".
        val (audio, notAudio) = files.partition { it.name.substringAfterLast('.', "").lowercase() in audioExtensions }
        // Qualified with the package, because inside the class a bare importFiles would call this
        // member again.
        viewModelScope.launch { app.ui.importFiles(this@MeetingViewModel, audio, copyFile, notAudio.map { it.name }) }
    }

    /** Set by [stopRecording]; the running recording's watcher then finishes it. */
    private val stopRequested = MutableStateFlow(false)

    /** The running recording, from its start to its finish. */
    private var recordingJob: Job? = null

    /**
     * This init uses stopRequested and recordingJob, which are declared above it.
     */
    init {
        // The record prompt follows the apps on the microphone while suggest recording is on.
        micUserSource?.let { source ->
            val enabled = SettingsFlagFlow(settingsRepository.settings)
            // transformLatest cancels the previous inner collection whenever the enabled flag
            // emits, so turning the setting off stops watching the microphone.
            @OptIn(ExperimentalCoroutinesApi::class)
            val users = enabled.transformLatest { ConditionalFlowLambda(source).collectFlow(this, it) }
            viewModelScope.launch { StateCollector(enabled, users, BooleanFlow(uiState), this@MeetingViewModel).launchCollection(this) }
        }
        // Calendar access is checked again while calendar titles are on.
        calendarSource?.let { source ->
            if (settingsRepository.settings.value.calendarTitles) {
                // Only checked at construction, and only when calendar titles are already on.
                viewModelScope.launch { checkCalendarPermission(this@MeetingViewModel, source) }
            }
        }
    }

    /**
     * Starts a recording; the first one goes through the recording intro. It runs until
     * [stopRecording] or until its capture ends or fails by itself; then it is finished, saved
     * (titled from the calendar) and transcribed, or discarded.
     */
    fun startRecording() {
        // A second call while a recording runs is ignored.
        if (recordingJob?.isActive == true) return
        if (!licenseAllows()) return
        // The first call only shows the intro; startAfterIntro calls back here once the intro is
        // marked as seen.
        if (!settingsRepository.settings.value.recordingIntroSeen) {
            uiState.update { it.copy(recordingIntro = true) }
            return
        }
        // Reset so a stop left from an earlier recording does not end this one at once.
        stopRequested.value = false
        recordingJob = viewModelScope.launch {
            // A failed start shows its message and ends the job, which leaves recordingJob
            // inactive for the next try.
            val active = try {
                recorder.start(viewModelScope)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                uiState.update { it.copy(message = "The recording could not start: ${e.message}") }
                return@launch
            }
            // The UI gets the meeting id and the capture's first status before any watcher runs.
            uiState.update { it.copy(recording = ActiveRecordingUi(active.meetingId, active.recordingHandle.state.value, stopping = false)) }
            val watchers = listOf(
                launch { CaptureStatusLauncher(active, this@MeetingViewModel).launch(this) },
                launch { LiveUtterancesLauncher(active, this@MeetingViewModel).launch(this) },
            )
            // Suspends until StopCondition, applied to the latest capture status and the stop
            // flag, is true; either a stop request or a change of capture status re-evaluates it.
            combine(active.recordingHandle.state, stopRequested) { status, stopped -> StopCondition(status, stopped) }.first { it }
            // stopping is shown while finish runs, which can take a while.
            uiState.update { it.copy(recording = it.recording?.copy(stopping = true)) }
            val result = recorder.finish(active)
            // The watchers are cancelled only after finish, so capture status and live lines keep
            // flowing until then.
            watchers.forEach { it.cancel() }
            uiState.update { it.copy(recording = null) }
            when (result) {
                is MeetingRecorder.TranscriptionResult.Discarded -> uiState.update { it.copy(message = result.reason) }
                is MeetingRecorder.TranscriptionResult.Saved -> {
                    val meeting = takeCalendarTitle(result.meeting)
                    // A capture that ended on an error is still saved, with that error named in
                    // the message.
                    val error = active.recordingHandle.state.value.error
                    // For example, an error "device lost" and title "Standup" give "The recording
                    // stopped: device lost. “Standup” is saved."
                    uiState.update { it.copy(message = (error?.let { "The recording stopped: $it. " } ?: "") + "“${meeting.title}” is saved.") }
                    selectMeeting(meeting.id)
                    // Handed the recording job's scope, after the saved meeting is selected.
                    MeetingJobLauncher(this@MeetingViewModel, active).launch(this)
                }
            }
        }
    }

    /** "Stop and transcribe": the running recording is finished, saved and transcribed. */
    fun stopRecording() {
        // Only sets the flag; the running job wakes at its stop check. With no recording it has no
        // effect, and the next start resets it.
        stopRequested.value = true
    }

    /** The intro's "Start recording": it is not shown again, and the recording starts. */
    fun startAfterIntro() {
        // The intro closes at once, before the settings are saved.
        uiState.update { it.copy(recordingIntro = false) }
        viewModelScope.launch {
            // The save is awaited first, so the intro check in startRecording sees it as seen and
            // starts the recording.
            settingsRepository.updateSettings { it.copy(recordingIntroSeen = true) }
            startRecording()
        }
    }

    fun dismissRecordingIntro() = uiState.update { it.copy(recordingIntro = false) }

    /**
     * Answers the call prompt: [accept] records the call, or stops the recording it ended. Either
     * way the prompt stays away until the microphone's use changes.
     */
    fun answerCall(accept: Boolean) {
        // Read before being cleared, so the answer still knows which prompt it was.
        val call = uiState.value.call
        // Resetting the tracker is what keeps the prompt away until the microphone's use changes.
        micActivity.reset()
        uiState.update { it.copy(call = null) }
        // A Record prompt starts a recording and a Stop prompt stops one; declining does neither.
        if (accept && call is DetectionState.Record) startRecording()
        if (accept && call is DetectionState.Stop) stopRecording()
    }

    /** Turns calendar titles on, asking for calendar access, or off. */
    fun setCalendarTitles(enabled: Boolean) {
        val source = calendarSource ?: return
        viewModelScope.launch { PermissionSettingsUpdater(enabled, source, this@MeetingViewModel).runSuspend(this) }
    }

    /** With calendar titles on, names [meeting] after the calendar event it belongs to, if any. */
    private suspend fun takeCalendarTitle(meeting: Meeting): Meeting {
        val calendar = calendarSource ?: return meeting
        // The setting is read when the meeting is saved, not when the recording started.
        if (!settingsRepository.settings.value.calendarTitles) return meeting
        // The search window comes from the meeting's creation time.
        val (from, to) = EventPicker.timeWindow(meeting.createdAt)
        val event = EventPicker.findNearestEvent(calendar.listEvents(from, to), meeting.createdAt) ?: return meeting
        // The store's renamed meeting is used, or the unchanged one when the store returns null.
        return recorder.store.replaceTitle(meeting.id, meeting.title, EventPicker.previewText(event)) ?: meeting
    }

    init {
        // No speech model chosen yet means a new data folder: it starts in the first-run setup.
        uiState.update { it.copy(settingUp = settings.settings.value.modelId == null) }
    }

    /**
     * Ends the first-run setup and its tour. The model shown as chosen is saved, so the next start
     * goes straight to the library.
     */
    fun finishSetup() {
        uiState.update { it.copy(settingUp = false, tour = false) }
        // A model already saved is kept; otherwise the shown selection, which includes a setup
        // choice, is saved.
        updateSettings { it.copy(modelId = it.modelId ?: models.value.selectedId) }
    }

    /**
     * Chooses the speech model [modelId]: in the first-run setup the choice waits for
     * [finishSetup] to save it; elsewhere it is saved at once.
     */
    fun chooseModel(modelId: String) {
        if (uiState.value.settingUp) {
            // Kept for modelsState, so a settings emission during setup does not drop the choice.
            setupModelId = modelId
            // Shown at once, though nothing is saved until setup ends.
            mutableModels.update { it.copy(selectedId = modelId) }
        } else {
            updateSettings { it.copy(modelId = modelId) }
        }
    }

    /** Transcribes in [language] from now on; null detects each meeting's language. */
    fun setLanguage(language: String?) = updateSettings { it.copy(language = language) }

    /** Saves the settings [transform] makes: each switch and choice of the settings pane. */
    fun updateSettings(transform: (Settings) -> Settings) {
        // The caller does not wait for the save.
        viewModelScope.launch { settingsRepository.updateSettings(transform) }
    }

    fun openSettings(open: Boolean) = uiState.update { it.copy(settingsOpen = open) }

    fun showTour(show: Boolean) = uiState.update { it.copy(tour = show) }

    /** Forgets the remembered voice [name], so later meetings no longer get it. */
    fun forgetVoice(name: String) {
        // Does nothing without a voice profile store.
        viewModelScope.launch { voiceProfileStore?.remove(name) }
    }

    /**
     * Downloads what [model] needs that is not installed: for a main choice also the model that
     * tells the language (when none is set) and speaker separation, one after the other. The
     * progress goes to [models] through [ProgressCollector]; a failure stops there, as its
     * model's message.
     */
    fun setUpModel(model: String) {
        val state = mutableModels.value
        // With nothing missing for this selection, the model itself is taken if not installed,
        // which covers a caption or speaker model on its own.
        val needed = state.missingModels(model, state.settings.language).map { it.id }
            .ifEmpty { listOf(model).filterNot(transcriber::isModelInstalled) }
            .filterNot { it in state.downloading }
        // All needed models show 0 and lose earlier failures before the first one starts.
        mutableModels.update { it.copy(downloading = it.downloading + needed.associateWith { 0f }, failed = it.failed - needed.toSet()) }
        viewModelScope.launch {
            // One model at a time, in the order missingModels gives.
            for ((index, id) in needed.withIndex()) {
                // Each model gets its own progress collector, cancelled once its download ends.
                val progress = launch { transcriber.downloadProgress(id).collect(ProgressCollector(this@MeetingViewModel, id)) }
                val failure = try {
                    transcriber.downloadModels(id)
                    null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The failure text falls back to the exception's class name when there is no
                    // message.
                    e.message ?: e.javaClass.simpleName
                }
                progress.cancel()
                // A failure also takes the models after it out of the downloads.
                val done = if (failure == null) listOf(id) else needed.drop(index)
                // The state is rebuilt through modelsState, so the installed set is read again
                // after each model.
                mutableModels.update { modelsState(settingsRepository.settings.value, it.downloading - done.toSet(), it.failed + listOfNotNull(failure?.let { id to it })) }
                if (failure != null) break
            }
        }
    }

    /** The meetings waiting to be transcribed, in order: they run one at a time. */
    private val transcriptions = Channel<String>(Channel.UNLIMITED)

    /**
     * The channel is declared above, so it exists when this loop starts.
     */
    init {
        viewModelScope.launch {
            // Each receive suspends until a meeting is queued, and the next one is only taken once
            // transcribeMeeting returns.
            for (meetingId in transcriptions) {
                try {
                    // Each step replaces the meeting's progress value.
                    recorder.transcribeMeeting(meetingId) { step ->
                        uiState.update { it.copy(progress = it.progress + (meetingId to step)) }
                    }
                } finally {
                    // The entry is removed even when transcription throws, so the meeting can be
                    // queued again.
                    uiState.update { it.copy(progress = it.progress - meetingId) }
                }
            }
        }
    }

    /**
     * Queues the meeting [meetingId] for transcription, again when it has a transcript. Until its
     * turn it is in [LibraryState.progress] at 0 ("Waiting to transcribe").
     */
    fun transcribe(meetingId: String) {
        // A meeting already waiting or running is not queued twice.
        if (meetingId in uiState.value.progress) return
        if (!licenseAllows()) return
        // The entry goes in before the send, so a repeat call is stopped by the check above.
        uiState.update { it.copy(progress = it.progress + (meetingId to 0f)) }
        // With an unlimited buffer the send never suspends.
        transcriptions.trySend(meetingId)
    }
}
