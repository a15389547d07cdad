/*
 * Holds the license screens' fixed text slots as composable lambdas, each built once when the
 * object is first used, so callers pass the same instance on every recomposition.
 */
package app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object LicenseViewsSingletons {
    val licenseKeyLabel: @Composable () -> Unit = {
        Text("License key")
    }
    val pasteKeyPrompt: @Composable () -> Unit = {
        Text("Paste your key")
    }
    /**
     * Lambdas with a RowScope receiver fit row-scoped content slots such as Material 3 button
     * content, while the two above fit plain slots like a text field label.
     */
    val monthlyOption: @Composable RowScope.() -> Unit = {
        Text("Monthly")
    }
    val notNowButton: @Composable RowScope.() -> Unit = {
        Text("Not now")
    }
    val licenseDoneText: @Composable RowScope.() -> Unit = {
        Text("Done")
    }
    val removeFromComputerButton: @Composable RowScope.() -> Unit = {
        Text("Remove from this computer")
    }
    val manageSubscriptionButton: @Composable RowScope.() -> Unit = {
        Text("Manage subscription")
    }
    /**
     * Shows the same text as licenseDoneText but is a separate instance.
     */
    val doneRowButton: @Composable RowScope.() -> Unit = {
        Text("Done")
    }
    val buyButton: @Composable RowScope.() -> Unit = {
        Text("Buy")
    }
    /**
     * Shows the same text as monthlyOption but is a separate instance.
     */
    val monthlyPlanOption: @Composable RowScope.() -> Unit = {
        Text("Monthly")
    }
}
