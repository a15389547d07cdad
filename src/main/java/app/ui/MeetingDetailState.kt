/*
 * Wraps reads and writes of Compose state holders in named functions: callers pass a MutableState
 * or State and get or set its value. Writing through a setter is the same as assigning value
 * directly, so readers recompose. Around them sit no-op callbacks, helpers that run an action or
 * raise a confirmation flag, and thin composables for tabs, the progress bar and the re-transcribe
 * dialog buttons. The re-transcribe flow runs in order: showDialogOrRun raises the flag for a
 * positive count, the confirm button clears it and runs the action, and the dismiss button only
 * clears it.
 */
package app.ui

import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.lannotro.murmur.meeting.TextMatch

// State accessors and small callbacks of the meeting detail screen,
// plus its tab row, progress content and dialog buttons.

private fun getConfirmDialogShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writing value makes every composable that reads this state recompose.
 */
private fun setConfirmDialogShown(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun getCountState(state: MutableState<Int?>): Int? {
    return state.value
}

/**
 * Internal rather than private, so it can be reached from elsewhere in the module; in this file,
 * setCountFromInt and clearCount write through it.
 */
internal fun setCountState(state: MutableState<Int?>, count: Int?) {
    state.value = count
}

private fun getSecondFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSecondFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun getThirdFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setThirdFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun getTextState(state: MutableState<String>): String {
    return state.value
}

private fun setTextState(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * This takes a read-only State, so there is no matching setter.
 */
internal fun getRotation(state: State<Float>): Float {
    return state.value
}

private fun getExportMenuOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Internal, as is setMoreMenuOpen, while the matching getters stay private.
 */
internal fun setExportMenuOpen(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun getMoreMenuOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setMoreMenuOpen(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun getSixthFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSixthFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun getSeventhFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSeventhFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun getEighthFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setEighthFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun getNameState(state: MutableState<String>): String {
    return state.value
}

private fun setNameState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getNoteState(state: MutableState<String>): String {
    return state.value
}

private fun setNoteState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getNinthFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setNinthFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun getIndexState(state: MutableState<Int>): Int {
    return state.value
}

private fun setIndexState(state: MutableState<Int>, index: Int) {
    // No range check: any Int, negative included, is stored as given.
    state.value = index
}

private fun getSelectedTab(state: MutableState<DetailTab>): DetailTab {
    return state.value
}

/**
 * Stores the tab passed; Tabs draws the selection it is given and reports clicks through onSelect.
 */
private fun setSelectedTab(state: MutableState<DetailTab>, tab: DetailTab) {
    state.value = tab
}

private fun getPendingCount(state: MutableState<Int?>): Int? {
    return state.value
}

private fun setPendingCount(state: MutableState<Int?>, count: Int?) {
    state.value = count
}

/**
 * Like getRotation, this takes a read-only State, so the screen state can only be read here.
 */
private fun getScreenState(state: State<TranscriptionState>): TranscriptionState {
    return state.value
}

/**
 * These bodies are empty, so passing one as a callback discards the event.
 */
private fun ignoreIndexedText(index: Int, text: String) {
}

/**
 * Star projections let this accept any map, so it fits a callback typed (Map<Int, String>) ->
 * Unit, such as onSaveLines.
 */
private fun ignoreMap(map: Map<*, *>) {
}

private fun ignoreMatchText(match: TextMatch, text: String) {
}

private fun ignoreTextPair(first: String, second: String, flag: Boolean) {
}

private fun ignoreFirstAction() {
}

private fun ignoreSecondAction() {
}

private fun ignoreThirdAction() {
}

/**
 * Same as setThirdFlag, with the state-plus-value shape of a change callback.
 */
private fun onThirdFlagChange(state: MutableState<Boolean>, flag: Boolean) {
    setThirdFlag(state, flag)
}

/**
 * Fixed to true, so it fits where a callback taking only the state is expected.
 */
private fun setThirdFlagTrue(state: MutableState<Boolean>) {
    setThirdFlag(state, true)
}

// Asks for confirmation first when there is already something to replace.
private fun showDialogOrRun(count: Int, action: () -> Unit, state: MutableState<Boolean>) {
    // A count of zero or below runs the action at once; only a positive count sets the flag that
    // shows the confirmation dialog instead.
    if (count > 0) {
        setConfirmDialogShown(state, true)
    } else {
        action()
    }
}

private fun setSecondFlagTrue(state: MutableState<Boolean>) {
    setSecondFlag(state, true)
}

/**
 * Widens a plain Int into the nullable count: passing 5 stores 5, never null.
 */
private fun setCountFromInt(state: MutableState<Int?>, value: Int) {
    setCountState(state, value)
}

/**
 * Passes both arguments through unchanged; ignoreIndexedText has the right shape to serve as
 * action.
 */
private fun forwardIndexedText(action: (Int, String) -> Unit, index: Int, text: String) {
    action(index, text)
}

private fun clearCount(state: MutableState<Int?>) {
    // Null marks that there is no count, which is distinct from a count of zero.
    setCountState(state, null)
}

private fun hideSecondaryFlag(state: MutableState<Boolean>) {
    // Clears the flag it is given, the one showDialogOrRun sets to true, just as
    // hideRetranscribeDialog does.
    setConfirmDialogShown(state, false)
}

private fun hideDialogAndRun(action: () -> Unit, state: MutableState<Boolean>) {
    // The flag is cleared before the action runs, so the dialog is already closed even if the
    // action throws or opens other UI.
    setConfirmDialogShown(state, false)
    action()
}

/**
 * Used by DismissRetranscribeButton. Unlike hideDialogAndRun, it runs nothing after clearing the
 * flag.
 */
private fun hideRetranscribeDialog(state: MutableState<Boolean>) {
    setConfirmDialogShown(state, false)
}

/**
 * Selection lives with the caller, which must update it from onSelect for the highlight to move.
 */
@Composable
private fun Tabs(
    selected: DetailTab,
    onSelect: (DetailTab) -> Unit,
) {
    // Tabs appear in DetailTab order, Notes first.
    MeetingTabs(selected, onSelect)
}

@Composable
private fun ProgressIndicatorContent(progress: Float?) {
    // A null progress draws the same empty bar as 0f rather than hiding the indicator.
    progressBar(progress ?: 0f)
}

/**
 * Only the click is a parameter; the label comes from MeetingDetailComposables.transcribeLabel as
 * the content slot.
 */
@Composable
private fun ActionButton(onClick: () -> Unit) {
    Button(onClick = onClick, content = MeetingDetailComposables.transcribeLabel)
}

/**
 * The "confirm-retranscribe" tag lets UI tests press this button directly.
 */
@Composable
private fun ConfirmRetranscribeButton(state: MutableState<Boolean>, onConfirm: () -> Unit) {
    // Pass the same flag that showDialogOrRun sets, or confirming will not close the dialog.
    TextButton(
        onClick = { hideDialogAndRun(onConfirm, state) },
        modifier = Modifier.testTag("confirm-retranscribe"),
        content = MeetingDetailComposables.transcribeAgainLabel,
    )
}

@Composable
private fun DismissRetranscribeButton(state: MutableState<Boolean>) {
    // Cancel only hides the dialog; the confirm action is never run from here.
    TextButton(onClick = { hideRetranscribeDialog(state) }, content = MeetingDetailComposables.cancelLabel)
}
