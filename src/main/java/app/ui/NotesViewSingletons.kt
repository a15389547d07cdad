/*
 * Holds composable lambdas as values in a single object, so callers get the same instance each
 * time they pass one. It has two vertical spacers for lazy list items and three fixed text labels
 * for row slots.
 */
package app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object NotesViewSingletons {
    /**
     * A 4 dp gap that can only be called inside a LazyItemScope, such as an item of a lazy list.
     */
    val itemSpacerSmall: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }
    /**
     * The same as the small spacer, but twice as tall at 8 dp.
     */
    val itemSpacerLarge: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    val writeSummaryText: @Composable RowScope.() -> Unit = {
        Text("Write summary")
    }

    val writeAgainText: @Composable RowScope.() -> Unit = {
        Text("Write again")
    }

    val removeText: @Composable RowScope.() -> Unit = {
        Text("Remove")
    }
}
