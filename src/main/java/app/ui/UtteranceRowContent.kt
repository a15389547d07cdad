/*
 * Builds the content for a lazy list of utterances. The returned lambda takes an item index, reads
 * that utterance from the list and lays out one row: an indent, a speaker label and the text. The
 * index must fall within the items list, or the lookup throws.
 */
package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lannotro.murmur.meeting.Speaker
import com.lannotro.murmur.meeting.Utterance

// Lazy list item content: indented row with the speaker label and the utterance text.
fun UtteranceRowContent(
    items: List<Utterance>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val utterance = items[index]
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed 88 dp leading gap indents the label and text in every row.
        Spacer(modifier = Modifier.width(88.dp))
        // Speaker.YOU shows "You" and any other speaker shows "Others". The fixed 72 dp width
        // keeps the text column aligned across rows whatever the label length.
        Text(
            text = if (utterance.speaker == Speaker.YOU) "You" else "Others",
            modifier = Modifier.width(72.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Empty text is shown as "…", so a row with an empty utterance is not blank.
        Text(
            text = utterance.text.ifEmpty { "…" },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
