/*
 * Supplies label lambdas with a RowScope receiver, the shape Material 3 buttons take for their
 * content, each wrapping a private composable that draws one fixed string.
 */
package app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object LibraryScreenComposables {

    val importAudioLabel: @Composable RowScope.() -> Unit =
        @Composable { ImportAudioLabelContent() }

    /**
     * Shows the same text as importAudioLabel but is a separate value, so one can change without
     * the other.
     */
    val importAudioActionLabel: @Composable RowScope.() -> Unit =
        @Composable { ImportAudioActionLabelContent() }

    val dismissLabel: @Composable RowScope.() -> Unit =
        @Composable { DismissLabelContent() }

    @Composable
    private fun RowScope.ImportAudioLabelContent() {
        Text("Import audio file…")
    }

    @Composable
    private fun RowScope.ImportAudioActionLabelContent() {
        Text("Import audio file…")
    }

    @Composable
    private fun RowScope.DismissLabelContent() {
        Text("Dismiss")
    }

}
