/*
 * Drives the first-run setup and the tour as composables over MeetingViewModel state.
 * FirstRunSetup keeps the current step in remembered state and draws a SetupPage with the step's
 * title, text and control, plus Back and a forward SetupButton. On the model step that button
 * follows the download state. Once the step is TOUR it hands the whole screen to Tour, which pages
 * through tourPages and calls its done action on the last page. SetupPage, SetupButton and Title
 * give every page the same frame, test tags and title style.
 */
package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** The pages of the tour, shown at the end of the setup and again from the settings. */
val tourPages: List<TourPage> = listOf(
    TourPage(
        IconSource.forSource(AudioSource.MICROPHONE),
        "Record a meeting",
        "New recording captures your microphone and what your computer plays, so both sides of a call are kept. The transcript follows along while you talk.",
    ),
    TourPage(
        textIcon(),
        "Transcribed on this computer",
        "Recordings and imported audio files are transcribed here, each speaker told apart. Nothing is uploaded.",
    ),
    TourPage(
        editIcon(),
        "Notes, names and corrections",
        "Each meeting gets key points and action items. Name the speakers, correct lines, and find or replace words in the transcript.",
    ),
    TourPage(
        exportIcon(),
        "Find and share",
        "Search the library by title or by what was said, and copy or export a meeting as text, subtitles or a document.",
    ),
)

/**
 * The first-run setup, one [OnboardingStep] at a time: welcome, the transcription language, the
 * speech model and its download, then the tour, whose last page calls finishSetup.
 */
@Composable
internal fun FirstRunSetup(viewModel: MeetingViewModel) {
    // Remembered, not saved, so leaving the composition starts the setup again at the welcome
    // step.
    var step by remember { mutableStateOf(OnboardingStep.WELCOME) }
    // The model list and settings, read by the language and model pickers.
    val models by viewModel.models.collectAsStateWithLifecycle()
    // Decides which forward button the model step shows.
    val download by viewModel.downloadState.collectAsStateWithLifecycle()
    // The tour replaces the setup page entirely; its Back leads to the model step and its last
    // button runs FinishSetupAction.
    if (step == OnboardingStep.TOUR) {
        Tour(SetupSingletons.startUsingLabel, onBack = { step = OnboardingStep.MODEL }, onDone = FinishSetupAction(viewModel))
        return
    }
    // The page's test tag follows the step; for example MODEL gives setup-model.
    SetupPage(step.name.lowercase()) {
        when (step) {
            OnboardingStep.WELCOME -> {
                Title("Welcome to Murmur")
                Text("Murmur records and transcribes your meetings on this computer. Two short choices and it is ready.")
            }
            OnboardingStep.LANGUAGE -> {
                Title("What language are your meetings in?")
                Text("Choosing one makes transcripts more accurate. You can change it later in the settings.")
                LanguagePicker(models.settings.language, LanguageSetter(viewModel))
            }
            else -> {
                Title("Choose a speech model")
                Text("It is downloaded once and then works offline.")
                ModelPicker(models, download, viewModel, onDownload = null)
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (step != OnboardingStep.WELCOME) {
                // Back moves to the previous entry of OnboardingStep, so the enum's declared order
                // is the order of the pages.
                TextButton(onClick = { step = OnboardingStep.entries[step.ordinal - 1] }, content = SetupSingletons.backLabel)
            }
            Spacer(Modifier.weight(1f))
            // The branches are tried in order. On the model step a ready download continues to the
            // tour. A failed one offers Try again, which runs the model setup for
            // models.selectedId again. Any other state shows Continue, enabled only while the
            // model is still needed; pressing it starts that setup.
            when {
                step == OnboardingStep.WELCOME -> SetupButton(SetupSingletons.setUpLabel) { step = OnboardingStep.LANGUAGE }
                step == OnboardingStep.LANGUAGE -> SetupButton(SetupSingletons.continueLabel) { step = OnboardingStep.MODEL }
                // The model step downloads what the chosen model still needs before going on.
                download == DownloadState.Ready -> SetupButton(SetupSingletons.continueLabel) { step = OnboardingStep.TOUR }
                download is DownloadState.DownloadFailed -> SetupButton(SetupSingletons.tryAgainLabel) { ModelSetupReference(viewModel)(models.selectedId) }
                else -> SetupButton(SetupSingletons.continueLabel, enabled = download is DownloadState.NeedsModel) {
                    ModelSetupReference(viewModel)(models.selectedId)
                }
            }
        }
    }
}

/**
 * The [tourPages] one at a time, with Back and Next; the last page's button shows [doneLabel]
 * and calls [onDone]. [onBack] on the first page leaves the tour backwards, if given.
 */
@Composable
internal fun Tour(doneLabel: @Composable RowScope.() -> Unit, onBack: (() -> Unit)? = null, onDone: () -> Unit) {
    // Starts on the first page each time the tour enters the composition.
    var index by remember { mutableIntStateOf(0) }
    val page = tourPages[index]
    SetupPage("tour") {
        page.glyph?.let { Icon(it, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.primary) }
        Title(page.title)
        Text(page.body, Modifier.testTag("tour-page"))
        // For example 2 of 4 on the second page.
        Text("${index + 1} of ${tourPages.size}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // On the first page Back appears only when [onBack] is given; without it the first
            // page has no Back.
            if (index > 0 || onBack != null) {
                TextButton(onClick = { if (index > 0) index-- else onBack?.invoke() }, content = SetupSingletons.backLabelAlt)
            }
            Spacer(Modifier.weight(1f))
            // The last page swaps Next for [doneLabel] and [onDone], so the index never passes
            // lastIndex.
            if (index < tourPages.lastIndex) SetupButton(SetupSingletons.nextLabel) { index++ } else SetupButton(doneLabel, onClick = onDone)
        }
    }
}

/** A full-window page with its [content] in a centred column. */
@Composable
private fun SetupPage(tag: String, content: @Composable () -> Unit) {
    // Each page is tagged setup- plus its tag, which tells the pages apart in tests.
    Surface(Modifier.fillMaxSize().testTag("setup-$tag"), color = MaterialTheme.colorScheme.background) {
        Box(contentAlignment = Alignment.Center) {
            // The column is capped at 560 dp wide and centred, with 12 dp between items.
            Column(Modifier.widthIn(max = 560.dp).padding(32.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                content()
            }
        }
    }
}

/**
 * Every forward button carries the same test tag, setup-next, whatever its label.
 */
@Composable
private fun SetupButton(label: @Composable RowScope.() -> Unit, enabled: Boolean = true, onClick: () -> Unit) =
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.testTag("setup-next"), content = label)

/**
 * Page titles, in the theme's large title style.
 */
@Composable
private fun Title(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleLarge)
