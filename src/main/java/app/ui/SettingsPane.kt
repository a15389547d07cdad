/*
 * Draws the settings overlay above the meeting library and the controls inside it. SettingsOverlay
 * reads the view model's UI state and picks one screen. SettingsPane collects the models, download
 * and voice-profile flows and lays out sections whose controls write straight back through the
 * view model, mostly by handing updateSettings a copy of the current settings. LanguagePicker and
 * ModelPicker are internal and take all their data as parameters, so they do not depend on this
 * pane. Each control carries a testTag that names it for UI tests.
 */
package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lannotro.murmur.Platform
import com.lannotro.murmur.settings.ThemeChoice
import com.lannotro.murmur.settings.VoiceProfile
import com.lannotro.murmur.settings.languages
import com.lannotro.murmur.settings.nameForCode
import com.lannotro.murmur.summary.ModelTier
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * What lies over the library: the first-run setup on a first start, the tour when it is asked
 * for again, else the settings pane while it is open.
 */
@Composable
fun SettingsOverlay(viewModel: MeetingViewModel, platform: Platform) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The order sets precedence: first-run setup wins over the tour, and the tour wins over the
    // pane. When no flag is set, nothing is drawn.
    when {
        state.settingUp -> FirstRunSetup(viewModel)
        // Closing the tour only clears its flag, so the settings pane shows again underneath if it
        // was open.
        state.tour -> Tour(SetupSingletons.closeLabel) { viewModel.showTour(false) }
        state.settingsOpen -> SettingsPane(viewModel, platform, state)
    }
}

/** The settings pane: each switch and choice is saved as it changes; Done closes it. */
@Composable
private fun SettingsPane(viewModel: MeetingViewModel, platform: Platform, state: LibraryState) {
    // Settings are read from the models state and not kept locally, so after each save the pane
    // redraws from what the view model stored.
    val models by viewModel.models.collectAsStateWithLifecycle()
    val download by viewModel.downloadState.collectAsStateWithLifecycle()
    // With no voice profile store, the shared empty flow is collected instead, so no voice rows
    // appear and the collect call always has a flow.
    val voices by (viewModel.voiceProfileStore?.profiles ?: noProfiles).collectAsStateWithLifecycle()
    val settings = models.settings
    // save takes a transform of the current settings, and each control copies them with one field
    // changed. For example, switching off Hide filler words stores settings.copy(hideFillers =
    // false).
    val save = viewModel::updateSettings
    Surface(Modifier.fillMaxSize().testTag("settings"), color = MaterialTheme.colorScheme.background) {
        // The scroll lets the sections run past the window's height, and widthIn caps the column
        // at maxContentWidth on wide windows.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(24.dp).widthIn(max = maxContentWidth),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Settings", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                Button(
                    onClick = { viewModel.openSettings(false) },
                    modifier = Modifier.testTag("settings-done"),
                    content = SettingsPaneSingletons.doneButtonContent,
                )
            }

            Heading("Appearance")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // One radio choice per theme entry, labelled with its name lowercased and then
                // capitalised, so an entry named SYSTEM would read System. The test tag uses the
                // entry as it is.
                ThemeChoice.entries.forEach { choice ->
                    Choice(choice.name.lowercase().replaceFirstChar { it.uppercase() }, settings.theme == choice, "theme-$choice") {
                        save { it.copy(theme = choice) }
                    }
                    // The spacer follows every choice, including the last one.
                    Spacer(Modifier.width(16.dp))
                }
            }

            Heading("Transcription")
            LanguagePicker(settings.language, LanguageSetter(viewModel))
            // Passing onDownload is what adds ModelPicker's Download button for a missing or
            // failed model.
            ModelPicker(models, download, viewModel, onDownload = ModelSetupReference(viewModel))
            SwitchRow("Separate speakers", "Tells the people in a meeting apart, so each line says who said it.", settings.separateSpeakers, true, { on -> save { it.copy(separateSpeakers = on) } }, "switch-separate-speakers", SettingsPaneSingletons.emptyContent1)
            SwitchRow("Hide filler words", "Leaves out \"um\", \"uh\" and \"you know\" when showing a transcript.", settings.hideFillers, true, { on -> save { it.copy(hideFillers = on) } }, "switch-hide-fillers", SettingsPaneSingletons.emptyContent2)

            Heading("Voices")
            SwitchRow("Remember voices", "Names you give a speaker are kept with their voice, so later meetings name them for you. Voices stay on this computer.", settings.rememberVoices, true, { on -> save { it.copy(rememberVoices = on) } }, "switch-remember-voices", SettingsPaneSingletons.emptyContent3)
            // One row per stored voice. Forget removes it by name, and the name is also the test
            // tag, so two profiles with the same name share a tag.
            voices.forEach { profile ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(profile.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                    OutlinedButton(
                        onClick = { viewModel.forgetVoice(profile.name) },
                        modifier = Modifier.testTag("forget-${profile.name}"),
                        content = SettingsPaneSingletons.forgetContent,
                    )
                }
            }

            Heading("Recording")
            SwitchRow("Live preview", "Shows the transcript while you record.", settings.livePreview, true, { on -> save { it.copy(livePreview = on) } }, "switch-live-preview", SettingsPaneSingletons.emptyContent4)
            // This row passes livePreview where the other rows pass true, which ties it to the
            // Live preview switch above.
            SwitchRow("Show words as they are said", "Word by word instead of a line at a time. English only.", settings.liveWords, settings.livePreview, { on -> save { it.copy(liveWords = on) } }, "switch-live-words") {
                val caption = models.captionModel
                // The caption model's Download button appears only while word-by-word display is
                // on, a caption model exists and its id is not yet installed.
                if (settings.liveWords && caption != null && caption.id !in models.installed) {
                    OutlinedButton(
                        onClick = { ModelSetupReference(viewModel)(caption.id) },
                        modifier = Modifier.testTag("download-caption-model"),
                        content = SettingsPaneSingletons.downloadContent2,
                    )
                }
            }
            SwitchRow("Suggest recording", "When a call app starts using the microphone, offers to record the call.", settings.suggestRecording, true, { on -> save { it.copy(suggestRecording = on) } }, "switch-suggest-recording", SettingsPaneSingletons.emptyContent5)
            // Unlike the other switches, this one goes through setCalendarTitles instead of save,
            // and the red note under it shows whenever the UI state reports the calendar as
            // denied.
            SwitchRow("Calendar titles", "Names a recording after the calendar event it belongs to.", settings.calendarTitles, true, viewModel::setCalendarTitles, "switch-calendar-titles") {
                if (state.calendarDenied) Text("Murmur may not read your calendar.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // Every permission the platform lists gets its own row, and the row's action asks the
            // platform to request that permission.
            platform.permissions.forEach { permission -> PermissionSettingsRow(permission) { platform.onRequestPermission(permission) } }

            // The AI summaries section appears only when the view model has a summary engine.
            if (viewModel.summaryEngine != null) {
                Heading("AI summaries")
                SummaryModels(viewModel)
            }

            Heading("Updates")
            UpdateSettingsFor(state, settings.checkForUpdates, viewModel, platform)

            Heading("License")
            // The License heading always shows, but its contents only appear once the state holds
            // a license. The token is null when there is no license manager.
            state.license?.let { licenseSettings(it, viewModel.licenseManager?.token, { viewModel.openLicense(true) }, platform::openLink) }

            OutlinedButton(
                onClick = { viewModel.showTour(true) },
                modifier = Modifier.testTag("show-tour"),
                content = SettingsPaneSingletons.showTourContent,
            )
        }
    }
}

/** The transcription language: a language of the catalogue, or null to detect it. */
@Composable
internal fun LanguagePicker(language: String?, onChoose: (String?) -> Unit) {
    // Whether the menu is open is local to this picker and remembered across recompositions. It
    // starts closed.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.testTag("language")) {
            // A null language shows the detect-automatically label; any other code shows its
            // catalogue name.
            if (language == null) SettingsPaneSingletons.detectAutomaticallyContent() else Text(nameForCode(language))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The first entry passes null, meaning detect the language. Every entry closes the
            // menu before it reports the choice.
            DropdownMenuItem(text = SettingsPaneSingletons.detectAutomaticallyContent, onClick = { open = false; onChoose(null) })
            languages.forEach { entry ->
                DropdownMenuItem(
                    text = { Text(entry.name) },
                    onClick = { open = false; onChoose(entry.code) },
                    modifier = Modifier.testTag("language-${entry.code}"),
                )
            }
        }
    }
}

/**
 * The speech models to choose from, and the download state of the chosen one. [onDownload], when
 * given, adds a Download button for what is still missing.
 */
@Composable
internal fun ModelPicker(models: ModelsState, download: DownloadState, viewModel: MeetingViewModel, onDownload: ((String) -> Unit)?) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        models.options.forEach { option ->
            Choice("${option.label} · ${option.approxMb} MB", option.id == models.selectedId, "model-${option.label}") {
                viewModel.chooseModel(option.id)
            }
            // The note is indented 48 dp so it sits under the label and not under the radio
            // button.
            Text(option.note, Modifier.padding(start = 48.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // The status row always reflects the download state of the chosen model, whichever option
        // is showing.
        Row(Modifier.fillMaxWidth().testTag("model-status"), verticalAlignment = Alignment.CenterVertically) {
            when (download) {
                is DownloadState.NeedsModel -> Text("${download.model.label} (${download.model.approxMb} MB) is not downloaded yet.", Modifier.weight(1f))
                is DownloadState.Downloading -> Column(Modifier.weight(1f)) {
                    // Progress runs from 0 to 1 and is shown as a whole percent, truncated: 0.437
                    // reads as 43%.
                    Text("Downloading ${download.model.label}: ${(download.progress * 100).toInt()}%")
                    LinearProgressIndicator(progress = { download.progress }, modifier = Modifier.fillMaxWidth())
                }
                is DownloadState.DownloadFailed -> Text("${download.model.label} could not be downloaded: ${download.message}", Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                DownloadState.Ready -> Text("Ready to transcribe.", Modifier.weight(1f))
            }
            // The button appears only when the model is missing or its download failed. It
            // downloads selectedId, which is the id of the model now chosen.
            if (onDownload != null && (download is DownloadState.NeedsModel || download is DownloadState.DownloadFailed)) {
                Spacer(Modifier.width(12.dp))
                OutlinedButton(
                    onClick = { onDownload(models.selectedId) },
                    modifier = Modifier.testTag("download-model"),
                    content = SettingsPaneSingletons.downloadContent,
                )
            }
        }
    }
}

/** The summary models to choose from, each with its Download, progress, or Delete once on the disk. */
@Composable
private fun SummaryModels(viewModel: MeetingViewModel) {
    // One row per model tier, drawn from the view model's summary-model state: which tier is
    // selected and recommended, and which are installed, downloading or failed.
    val models by viewModel.summaryModels.collectAsStateWithLifecycle()
    ModelTier.entries.forEach { tier ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Only the tier equal to models.recommended gets the suffix; every other tier gets
                // an empty one.
                val recommended = if (tier == models.recommended) " · Recommended for this computer" else ""
                // Sizes use decimal megabytes with whole-number division, so 2_500_000_000 bytes
                // reads as 2500 MB.
                Choice("${tier.label} · ${tier.bytes / 1_000_000} MB$recommended", tier == models.selected, "summary-${tier.id}") {
                    viewModel.selectSummaryModel(tier)
                }
                Text(tier.promise, Modifier.padding(start = 48.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // A progress bar shows only while the tier has an entry in downloading, and that
                // entry's value is the progress.
                models.downloading[tier]?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth().padding(start = 48.dp)) }
                // A failure message shows when the tier has an entry in failed. It can appear
                // alongside a later Download button.
                models.failed[tier]?.let { Text(it, Modifier.padding(start = 48.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
            Spacer(Modifier.width(12.dp))
            // Installed is tested first, so an installed tier always offers Delete. A tier that is
            // still downloading gets no button, and any other tier offers Download.
            when {
                tier in models.installed -> OutlinedButton(
                    onClick = { viewModel.deleteSummaryModel(tier) },
                    modifier = Modifier.testTag("summary-delete-${tier.id}"),
                    content = SettingsPaneSingletons.deleteContent,
                )
                tier !in models.downloading -> OutlinedButton(
                    onClick = { viewModel.downloadSummaryModel(tier) },
                    modifier = Modifier.testTag("summary-download-${tier.id}"),
                    content = SettingsPaneSingletons.downloadContent3,
                )
            }
        }
    }
}

/** One radio choice with its [label]. */
@Composable
private fun Choice(label: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    // The row and the radio button share the same onClick, so tapping either the label or the
    // button selects the choice.
    Row(Modifier.selectable(selected, onClick = onClick).testTag(tag), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * A section title. Its 12 dp top padding adds to the column's 12 dp spacing, which sets sections
 * further apart than the rows within them.
 */
@Composable
private fun Heading(text: String) =
    Text(text, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)

/**
 * One empty flow shared by every pane that has no voice profile store. Nothing ever writes to it.
 */
private val noProfiles = MutableStateFlow(emptyList<VoiceProfile>())
