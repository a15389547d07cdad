/*
 * Renders one utterance row through EditableLine, whose changes go back into the shared map under
 * the row index.
 */
package app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lannotro.murmur.meeting.Utterance

/** Composable for one utterance row */
class UtteranceEditorComposable(
    private val index: Int,
    private val editedTexts: SnapshotStateMap<Int, String>,
    private val utterance: Utterance
) {
    @Composable
    fun Content() {
        // Prefers a pending edit; with no entry for this index, the row shows the utterance's own
        // text.
        val rowText = editedTexts[index] ?: utterance.text
        // Remembered per map and index, so recomposition keeps one callback instead of building a
        // new one.
        val onChange: (String) -> Unit = remember(editedTexts, index) { MapPutCallback(editedTexts, index) }
        EditableLine(index, rowText, onChange)
    }
}
