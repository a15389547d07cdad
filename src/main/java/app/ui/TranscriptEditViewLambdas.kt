/*
 * Holds fixed composable text labels for find-and-replace controls, each kept as one lambda
 * instance on this object.
 */
package app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object TranscriptEditViewLambdas {
    val findLabel: @Composable () -> Unit = {
        Text("Find")
    }

    /**
     * The RowScope receiver fits content slots typed RowScope.() -> Unit, such as a Material3
     * Button's; findLabel and replaceWithLabel take no receiver.
     */
    val previousLabel: @Composable RowScope.() -> Unit = {
        Text("Previous")
    }

    val nextLabel: @Composable RowScope.() -> Unit = {
        Text("Next")
    }

    val replaceWithLabel: @Composable () -> Unit = {
        Text("Replace with")
    }

    val replaceLabel: @Composable RowScope.() -> Unit = {
        Text("Replace")
    }

    val allLabel: @Composable RowScope.() -> Unit = {
        Text("All")
    }

    val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
}
