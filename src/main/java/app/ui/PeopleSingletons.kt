/*
 * Keeps fixed text slots as shared lambdas: one plain label and three row-scoped texts.
 */
package app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PeopleSingletons {
    /**
     * Has no receiver, so it fits slots that take a plain composable.
     */
    val nameLabel: @Composable () -> Unit = { Text("Name") }
    val clearNameText: @Composable RowScope.() -> Unit = { Text("Clear name") }

    val cancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val saveText: @Composable RowScope.() -> Unit = { Text("Save") }
}
