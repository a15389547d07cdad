/*
 * Holds composable lambdas for settings screens: text labels and slots that draw nothing. Each
 * value is built once, when the object is first used, so every caller gets the same lambda
 * instance on every recomposition.
 */
package app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SettingsPaneSingletons {
    /**
     * The RowScope receiver lets these labels fill Row-based content slots, such as a Material3
     * button's content.
     */
    val doneButtonContent: @Composable (RowScope.() -> Unit) = { Text("Done") }
    /**
     * These plain lambdas emit nothing, so the slot they fill renders empty.
     */
    val emptyContent1: @Composable (() -> Unit) = {}
    val emptyContent2: @Composable (() -> Unit) = {}
    val emptyContent3: @Composable (() -> Unit) = {}
    val openSettingsContent: @Composable (RowScope.() -> Unit) = { Text("Open settings") }
    val emptyContent4: @Composable (() -> Unit) = {}
    val downloadContent: @Composable (RowScope.() -> Unit) = { Text("Download") }
    val downloadContent2: @Composable (RowScope.() -> Unit) = { Text("Download") }
    val emptyContent5: @Composable (() -> Unit) = {}
    val forgetContent: @Composable (RowScope.() -> Unit) = { Text("Forget") }
    val emptyContent6: @Composable (() -> Unit) = {}
    val showTourContent: @Composable (RowScope.() -> Unit) = { Text("Show the tour") }
    val downloadContent3: @Composable (RowScope.() -> Unit) = { Text("Download") }
    val deleteContent: @Composable (RowScope.() -> Unit) = { Text("Delete") }
    /**
     * With no RowScope receiver, this label fits slots that take a plain composable.
     */
    val detectAutomaticallyContent: @Composable (() -> Unit) = { Text("Detect automatically") }
}
