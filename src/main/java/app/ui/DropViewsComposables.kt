/*
 * Renders a drop hint as a centred column with a headline and a dimmer explanatory line, exposed
 * through one composable lambda so callers can place it in any content slot.
 */
package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal object DropViewsComposables {

    /**
     * Held as a lambda value rather than a function so it can be passed straight to a content
     * parameter; it only calls the private composable below.
     */
    val content: @Composable () -> Unit = @Composable { DropHintContent() }

    @Composable
    private fun DropHintContent() {
        // widthIn comes before padding, so the 420 dp cap includes the padding: with 32 dp on each
        // side the texts get at most 356 dp.
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .padding(horizontal = 32.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Drop to transcribe",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // Centred so the wrapped lines of this longer text line up under the headline.
            Text(
                "Each file becomes its own note. Murmur keeps a copy, " +
                    "so the original can be moved or deleted.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }

}
