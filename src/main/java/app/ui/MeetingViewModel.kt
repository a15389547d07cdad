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
import com.lannotro.murmur.summary.SummaryEngine
import com.lannotro.murmur.updates.UpdateChecker
import com.lannotro.murmur.updates.UpdateService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Bumped after a summary model download, so the summary model state is read again. */
data class SummaryState(val revision: Int = 0)

/**
 * The library's view model: holds the [LibraryState] the screens render from and the speech
 * model state, and runs the screens' actions in [viewModelScope].
 */
class MeetingViewModel(
    recorder: MeetingRecorder,
    val transcriber: TranscriptionEngine,
    settings: SettingsRepository,
    val canRequestMicPermission: Boolean,
    val licenseManager: LicenseManager2?,
    val voiceProfileStore: VoiceProfileStore?,
    val updateChecker: UpdateChecker?,
    val account: AccountPort?,
    val shareSink: ShareForSharing?,
    val summaryEngineSeam: SummaryEngine?,
    val updateService: UpdateService?,
) : ViewModel() {

    val meetingRepository: MeetingRecorder = recorder

    val settingsRepository: SettingsRepository = settings

    val clock: () -> Long = System::currentTimeMillis

    val uiState = MutableStateFlow(LibraryState())

    /** The same flow as [uiState]. */
    val _uiState: MutableStateFlow<LibraryState> get() = uiState

    val mutableEvents = MutableStateFlow(modelsState(settings.settings.value))

    val screenState: StateFlow<ModelsState> = mutableEvents.asStateFlow()

    val statusState: StateFlow<DownloadState> =
        MappingFlow(screenState, this).stateIn(viewModelScope, SharingStarted.Eagerly, mapState(mutableEvents.value))

    val summaryFlow = MutableStateFlow(SummaryState())

    var pendingRequest = MicActivityTracker()

    init {
        // The list follows the store and the search query; the selection follows its meeting's
        // latest version and clears when the meeting is gone.
        viewModelScope.launch {
            combine(recorder.transcriber.meetings, uiState.map { it.query }.distinctUntilChanged()) { meetings, query ->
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
            settings.settings.collect { value -> mutableEvents.update { modelsState(value, it.downloading, it.failed) } }
        }
    }

    private fun modelsState(
        settings: Settings,
        downloading: Map<String, Float> = emptyMap(),
        failed: Map<String, String> = emptyMap(),
    ): ModelsState {
        val all = transcriber.modelChoices + transcriber.livePreviewModel + transcriber.speakerModelOption
        return ModelsState(
            options = transcriber.modelChoices,
            selectedId = settings.modelId ?: transcriber.defaultModelId,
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
    fun mapState(state: ModelsState): DownloadState {
        val model = state.modelsFor(state.selectedId, state.settings.language).firstOrNull()
            ?: return DownloadState.Ready
        state.failed[model.id]?.let { return DownloadState.DownloadFailed(model, it) }
        state.downloading[model.id]?.let { return DownloadState.Downloading(model, it) }
        return DownloadState.NeedsModel(model)
    }

    /** Shows the meeting [meetingId], or none for null. */
    fun selectMeeting(meetingId: String?) {
        uiState.update { state ->
            state.copy(selected = meetingRepository.transcriber.meetings.value.firstOrNull { it.id == meetingId })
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
        viewModelScope.launch { meetingRepository.transcriber.updateMeeting(meetingId, transform) }
    }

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

    fun replaceAll(meetingId: String, find: String, replacement: String, matchCase: Boolean) =
        editTranscript(meetingId) { TranscriptEditor.replaceAll(it, find, replacement, matchCase).first }

    /**
     * Names the [voice] of the meeting [meetingId]; a blank name clears it. With remember voices
     * on, the name is also enrolled with that voice's print, so later meetings get it.
     */
    fun nameVoice(meetingId: String, voice: Int, name: String) {
        viewModelScope.launch {
            val named = name.trim()
            val meeting = meetingRepository.transcriber.updateMeeting(meetingId) {
                it.copy(speakerNames = if (named.isEmpty()) it.speakerNames - voice else it.speakerNames + (voice to named))
            }
            val print = meeting?.transcript?.voices?.firstOrNull { it.voice == voice }
            if (named.isNotEmpty() && print != null && print.embedding.isNotEmpty() && settingsRepository.settings.value.rememberVoices) {
                voiceProfileStore?.enroll(named, print.embedding)
            }
        }
    }

    fun renameMeeting(meetingId: String, title: String) {
        viewModelScope.launch { meetingRepository.transcriber.renameMeeting(meetingId, title) }
    }

    fun deleteMeeting(meetingId: String) {
        viewModelScope.launch { meetingRepository.transcriber.deleteMeeting(meetingId) }
    }

    /** Ticks the action item [key] of the meeting [meetingId] done, or back to open. */
    fun toggleActionItem(meetingId: String, key: String) = updateMeeting(meetingId) {
        val done = it.doneActionItems
        it.copy(doneActionItems = if (key in done) done - key else done + key)
    }

    fun enqueue(file: PickedFile): Unit = TODO("[speech] import $file")

    fun startRecording(): Unit = TODO("[recording] start a recording")

    fun finishSetup(): Unit = TODO("[settings] finish the first-run setup")

    fun setLanguage(language: String?): Unit = TODO("[settings] set the language $language")

    fun setUpModel(model: String): Unit = TODO("[speech] set up the model $model")

    fun transcribe(meetingId: String): Unit = TODO("[speech] transcribe $meetingId")
}
