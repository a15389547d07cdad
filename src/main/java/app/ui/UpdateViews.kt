/*
 * Shows an available app update in Compose, both as an inline card and as a section of the
 * settings. createUpdateNoticeState turns a LibraryState into an UpdateUi, or null when no update
 * is known. UpdateNotice and UpdateSettings then read the stage of that UpdateUi's run to choose
 * their title, detail, status text and colours. Both hand their action row to UpdateButtons, which
 * picks buttons by whether the update can be installed in the app and by the run stage. The two
 * …For wrappers bind the callbacks to MeetingViewModel and Platform.openLink; nothing is stored
 * here, and each recomposition derives everything from its parameters.
 */
package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lannotro.murmur.Platform

/**
 * Returns null when the state holds no update, so callers draw nothing. inApp needs both
 * self-update turned on and a file on the update. A run left from another version is dropped: a
 * run for 2.3 with update 2.4 gives run null, so the card falls back to the plain "available"
 * stage. blocker is whatever restartHint reports for the state.
 */
internal fun createUpdateNoticeState(state: LibraryState): UpdateUi? {
    val update = state.update ?: return null
    return UpdateUi(
        update = update,
        inApp = state.selfUpdate && update.file != null,
        run = state.updateRun?.takeIf { it.version == update.version },
        blocker = restartHint(state),
    )
}

/** Inline card announcing an available update and its download state. */
@Composable
internal fun UpdateNotice(
    ui: UpdateUi,
    onUpdate: () -> Unit,
    onRestart: () -> Unit,
    onBrowser: () -> Unit,
    onHide: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val run = ui.run
    // FAILED reuses the "available" title, so a failed download reads as the same offer, with the
    // error moved into the detail line.
    val title = when (run?.stage) {
        null -> "Murmur ${ui.update.version} is available"
        UpdateRun.UpdateStage.DOWNLOADING -> "Downloading Murmur ${ui.update.version}…"
        UpdateRun.UpdateStage.READY -> "Murmur ${ui.update.version} is ready"
        UpdateRun.UpdateStage.FAILED -> "Murmur ${ui.update.version} is available"
    }
    // A null detail hides the text row, as during a download. READY prefers the blocker text over
    // the reassurance, so a user who cannot restart yet sees the reason.
    val detail = when (run?.stage) {
        null -> ui.update.notes
        UpdateRun.UpdateStage.DOWNLOADING -> null
        UpdateRun.UpdateStage.READY -> ui.blocker ?: "Murmur closes and opens again. Your meetings stay as they are."
        UpdateRun.UpdateStage.FAILED -> run.error
    }
    Surface(
        modifier = modifier.fillMaxWidth().testTag("update-notice"),
        shape = VnShapes.medium,
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
    ) {
        Column(Modifier.padding(start = 12.dp, top = 10.dp, end = 4.dp)) {
            Text(title, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurface)
            if (detail != null) {
                Text(
                    detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (run?.stage == UpdateRun.UpdateStage.FAILED) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    maxLines = if (run == null) 2 else 4,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(end = 8.dp).testTag("update-detail"),
                )
            }
            // While downloading, the bar and the percentage replace the buttons. progress is taken
            // as a fraction: 0.375 draws the bar at that point and shows "37%", because toInt
            // truncates.
            if (run != null && run.stage == UpdateRun.UpdateStage.DOWNLOADING) {
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator(
                    progress = { run.progress },
                    modifier = Modifier.fillMaxWidth().padding(end = 8.dp).testTag("update-progress"),
                )
                Text(
                    "${(run.progress * 100).toInt()}%",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
                )
            } else {
                // In every other stage the buttons sit at the right end, and FlowRow wraps them
                // onto a new line when the card is narrow.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    UpdateButtons(ui, onUpdate, onRestart, onBrowser, onHide)
                }
            }
        }
    }
}

/** Actions for the current update; the hide button only appears when [onHide] is given. */
@Composable
private fun UpdateButtons(
    ui: UpdateUi,
    onUpdate: () -> Unit,
    onRestart: () -> Unit,
    onBrowser: () -> Unit,
    onHide: (() -> Unit)?,
) {
    // When the update cannot be installed in the app, only Hide (if given) and Download appear,
    // whatever the run stage; the return skips the stage branches.
    if (!ui.inApp) {
        onHide?.let { TextButton(onClick = it, modifier = Modifier.testTag("update-hide")) { Text("Hide") } }
        TextButton(onClick = onBrowser, modifier = Modifier.testTag("update-download")) { Text("Download") }
        return
    }

    when (ui.run?.stage) {
        UpdateRun.UpdateStage.READY ->
            TextButton(onClick = onRestart, enabled = ui.blocker == null, modifier = Modifier.testTag("update-restart")) {
                Text("Restart")
            }
        UpdateRun.UpdateStage.FAILED -> {
            TextButton(onClick = onBrowser, modifier = Modifier.testTag("update-browser")) { Text("Download in browser") }
            TextButton(onClick = onUpdate, modifier = Modifier.testTag("update-retry")) { Text("Try again") }
        }
        null -> {
            onHide?.let { TextButton(onClick = it, modifier = Modifier.testTag("update-hide")) { Text("Hide") } }
            TextButton(onClick = onUpdate, modifier = Modifier.testTag("update-install")) { Text("Update") }
        }
        // A download shows no buttons. Both callers already skip UpdateButtons in this stage, so
        // this branch only keeps the when complete.
        UpdateRun.UpdateStage.DOWNLOADING -> Unit
    }
}

/** The update section of the settings: automatic-check switch, status line and actions. */
@Composable
internal fun UpdateSettings(
    checkAutomatically: Boolean,
    ui: UpdateUi?,
    answer: UpdateCheckState?,
    onToggle: (Boolean) -> Unit,
    onCheckNow: () -> Unit,
    onUpdate: () -> Unit,
    onRestart: () -> Unit,
    onBrowser: () -> Unit,
) {
    val run = ui?.run
    Column(
        Modifier.widthIn(max = maxContentWidth).testTag("update-settings"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SwitchRow(
            "Check for updates",
            "Once a day, asks the Murmur download site whether a newer version is out. Nothing about you or your meetings is sent, and nothing is downloaded until you choose to.",
            checked = checkAutomatically,
            enabled = true,
            onChange = onToggle,
            testTag = "update-auto",
        ) {}
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With no known update, the status reflects the last check answer and is empty when
            // there is none. Otherwise it follows the run stage like the card. A FAILED run
            // without an error message falls back to a generic sentence.
            val status = when {
                ui == null && answer == UpdateCheckState.CHECKING -> "Checking…"
                ui == null && answer == UpdateCheckState.UP_TO_DATE -> "You have the latest version."
                ui == null && answer == UpdateCheckState.FAILED -> "Couldn't reach the download site. Check your connection and try again."
                ui == null -> ""
                run?.stage == UpdateRun.UpdateStage.DOWNLOADING ->
                    "Downloading Murmur ${ui.update.version}: ${(run.progress * 100).toInt()}%"
                run?.stage == UpdateRun.UpdateStage.READY ->
                    "Murmur ${ui.update.version} is ready. ${ui.blocker ?: "Murmur closes and opens again."}"
                run?.stage == UpdateRun.UpdateStage.FAILED -> run.error ?: "The update could not be downloaded."
                else -> "Murmur ${ui.update.version} is available."
            }
            // The weight lets the status take the free width and wrap, keeping the button on the
            // right.
            Text(
                status,
                style = MaterialTheme.typography.bodySmall,
                color = if (run?.stage == UpdateRun.UpdateStage.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f).testTag("update-status"),
            )
            Spacer(Modifier.width(12.dp))
            // Check now appears only while no update is known. It is disabled during a check so a
            // second request cannot start. A known update that is not downloading gets the card's
            // buttons instead.
            if (ui == null) {
                OutlinedButton(
                    onClick = onCheckNow,
                    enabled = answer != UpdateCheckState.CHECKING,
                    modifier = Modifier.testTag("update-check-now"),
                ) { Text("Check now") }
            } else if (run?.stage != UpdateRun.UpdateStage.DOWNLOADING) {
                Row(verticalAlignment = Alignment.Top) {
                    // A null onHide leaves out the Hide button here, so an update cannot be
                    // dismissed from settings.
                    UpdateButtons(ui, onUpdate, onRestart, onBrowser, null)
                }
            }
        }
    }
}

/** A settings row: title and description beside a switch; [content] goes under the description. */
@Composable
internal fun SwitchRow(
    title: String,
    description: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
    testTag: String,
    content: @Composable () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The text column takes all the width the switch does not need, so long descriptions wrap
        // instead of pushing the switch off the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onBackground)
            Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            content()
        }
        Spacer(Modifier.width(12.dp))
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled, modifier = Modifier.testTag(testTag))
    }
}

/** The notice of a known update, over the selected meeting; Download opens the update's page. */
@Composable
internal fun UpdateNoticeFor(state: LibraryState, viewModel: MeetingViewModel, platform: Platform) {
    // Draws nothing when no update is known. Hide passes the update's version, so the hiding
    // applies to that version.
    val ui = createUpdateNoticeState(state) ?: return
    UpdateNotice(
        ui,
        onUpdate = viewModel::updateInApp,
        onRestart = viewModel::restartToUpdate,
        onBrowser = { platform.openLink(ui.update.url) },
        onHide = { viewModel.hideUpdate(ui.update.version) },
        modifier = Modifier.padding(8.dp),
    )
}

/** [UpdateSettings] joined to the view model, for the settings pane. */
@Composable
internal fun UpdateSettingsFor(state: LibraryState, checkAutomatically: Boolean, viewModel: MeetingViewModel, platform: Platform) {
    // ui may be null here, so the browser callback does nothing without an update. The buttons
    // that call it only appear when ui is non-null.
    val ui = createUpdateNoticeState(state)
    UpdateSettings(
        checkAutomatically,
        ui,
        state.updateCheck,
        onToggle = { on -> viewModel.updateSettings { it.copy(checkForUpdates = on) } },
        onCheckNow = viewModel::checkForUpdates,
        onUpdate = viewModel::updateInApp,
        onRestart = viewModel::restartToUpdate,
        onBrowser = { ui?.let { platform.openLink(it.update.url) } },
    )
}
