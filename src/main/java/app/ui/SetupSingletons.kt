/*
 * Holds button label contents as composable lambdas with a RowScope receiver, the type of a
 * Material 3 button's content slot; each is created once with the object, so callers pass the same
 * instance on every recomposition.
 */
package app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared button label contents for the setup screens.
 */
internal object SetupSingletons {
    val startUsingLabel: @Composable RowScope.() -> Unit = { Text("Start using Murmur") }
    val setUpLabel: @Composable RowScope.() -> Unit = { Text("Set up Murmur") }
    val continueLabel: @Composable RowScope.() -> Unit = { Text("Continue") }
    val tryAgainLabel: @Composable RowScope.() -> Unit = { Text("Try again") }
    val backLabel: @Composable RowScope.() -> Unit = { Text("Back") }
    val nextLabel: @Composable RowScope.() -> Unit = { Text("Next") }
    val closeLabel: @Composable RowScope.() -> Unit = { Text("Close") }
    /**
     * Shows the same text as backLabel but is a separate lambda instance.
     */
    val backLabelAlt: @Composable RowScope.() -> Unit = { Text("Back") }
}
