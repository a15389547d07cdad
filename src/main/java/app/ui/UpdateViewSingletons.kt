/*
 * Keeps each composable label lambda as one object-level value, created once, so views can pass
 * the same instance to RowScope content slots instead of building a new lambda on each call.
 */
package app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas shared by the update views, mostly plain text button labels.
 */
internal object UpdateViewSingletons {
    /**
     * hideLambda2 renders the same text, but the two are separate values, so editing one label
     * leaves the other unchanged.
     */
    val hideLambda1: @Composable RowScope.() -> Unit = { Text("Hide") }

    val downloadLambda: @Composable RowScope.() -> Unit = { Text("Download") }

    val restartLambda: @Composable RowScope.() -> Unit = { Text("Restart to update") }

    val downloadBrowserLambda: @Composable RowScope.() -> Unit = { Text("Download in browser") }

    val tryAgainLambda: @Composable RowScope.() -> Unit = { Text("Try again") }

    val hideLambda2: @Composable RowScope.() -> Unit = { Text("Hide") }

    val updateLambda: @Composable RowScope.() -> Unit = { Text("Update") }

    /** Renders nothing. */
    val emptyLambda: @Composable () -> Unit = {}

    val checkNowLambda: @Composable RowScope.() -> Unit = { Text("Check now") }
}
