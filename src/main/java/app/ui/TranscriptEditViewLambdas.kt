package app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Held once here, so every recomposition passes the same lambda instances.
 */
internal object TranscriptEditViewLambdas {
    val lambdaFind: @Composable () -> Unit = {
        Text("Find")
    }

    /**
     * The RowScope receiver fits row-content slots such as Button's; Find and Replace with take
     * none.
     */
    val lambdaPrevious: @Composable RowScope.() -> Unit = {
        Text("Previous")
    }

    val lambdaNext: @Composable RowScope.() -> Unit = {
        Text("Next")
    }

    val lambdaReplaceWith: @Composable () -> Unit = {
        Text("Replace with")
    }

    val lambdaReplace: @Composable RowScope.() -> Unit = {
        Text("Replace")
    }

    val lambdaAll: @Composable RowScope.() -> Unit = {
        Text("All")
    }

    val lambdaClose: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
}
