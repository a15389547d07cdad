/*
 * Composable pieces for editing a transcript: a find/replace bar, a highlighter that paints find
 * matches into one line's text, and an editable field for one line. FindReplaceBar holds no state
 * of its own. The query, replacement, match-case flag, match count and current index all come in
 * as parameters, and every user action goes back out through a callback, so the caller owns the
 * search state. The highlighter takes that caller's TextMatch list and current match and styles
 * the matches that fall on the given line. Test tags on the controls let UI tests find each one.
 */
package app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.lannotro.murmur.meeting.TextMatch

/** Find/replace bar: a find field with a match count and previous/next buttons, and a
 *  replace field with replace, replace-all, match-case and close controls. The count
 *  shows the current match (if any) as "n of total". */
@Composable fun FindReplaceBar(
    query: String, onQuery: (String) -> Unit,
    replacement: String, onReplacement: (String) -> Unit,
    matchCase: Boolean, onMatchCase: (Boolean) -> Unit,
    matches: Int, current: Int?,
    onPrevious: () -> Unit, onNext: () -> Unit,
    onReplace: () -> Unit, onReplaceAll: () -> Unit,
    onClose: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().widthIn(max = 760.dp).testTag("find-bar")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                query, onQuery, Modifier.weight(1f).testTag("find-field"), singleLine = true,
                label = { Text("Find") },
            )
            Spacer(Modifier.width(10.dp))
            // Text shows blank while the query is empty, whatever matches says; current is
            // zero-based, so current 2 with 5 matches reads "3 of 5", and a null current reads "1
            // of 5".
            Text(
                when {
                    query.isEmpty() -> ""
                    matches == 0 -> "No matches"
                    else -> "${(current ?: 0) + 1} of $matches"
                },
                Modifier.width(76.dp).testTag("find-count"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Prev, Next, Replace and All are all disabled when matches is 0, so their callbacks
            // only fire while at least one match exists; Close stays enabled.
            TextButton(onClick = onPrevious, enabled = matches > 0) { Text("Prev") }
            TextButton(onClick = onNext, enabled = matches > 0, modifier = Modifier.testTag("find-next")) { Text("Next") }
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                replacement, onReplacement,
                Modifier.weight(1f).testTag("replace-field"), singleLine = true,
                label = { Text("Replace with") },
            )
            Spacer(Modifier.width(10.dp))
            OutlinedButton(
                onClick = onReplace, enabled = matches > 0, modifier = Modifier.testTag("replace-one"),
            ) { Text("Replace") }
            Spacer(Modifier.width(6.dp))
            OutlinedButton(
                onClick = onReplaceAll, enabled = matches > 0, modifier = Modifier.testTag("replace-all"),
            ) { Text("All") }
            // The checkbox only reports the toggle through onMatchCase; nothing here recounts
            // matches, so the caller must refresh matches and current after the flag changes.
            Checkbox(
                matchCase, onMatchCase, Modifier.testTag("match-case"),
            )
            Text("Match case", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onClose) { Text("Close") }
        }
    }
}

/** A single text line with its find-matches highlighted; [current] is painted a stronger
 *  shade. Matches are painted in order of their start; one that would overlap already
 *  painted text is skipped. */
@Composable fun highlighted(
    text: String, line: Int, matches: List<TextMatch>, current: TextMatch?,
): AnnotatedString {
    // Only matches whose line equals this line are used; an empty result returns the text
    // unstyled.
    val onLine = matches.filter { it.line == line }
    if (onLine.isEmpty()) return AnnotatedString(text)
    val bg = MaterialTheme.colorScheme.primary.copy(alpha = 0.22f)
    val bgCurrent = MaterialTheme.colorScheme.primary.copy(alpha = 0.55f)
    return buildAnnotatedString {
        // pos marks the end of the text already appended. For "abcabc" with matches (0,3), (1,4)
        // and (3,6): (0,3) is painted and pos becomes 3, (1,4) is skipped since 1 < 3, then (3,6)
        // is painted after an empty gap.
        var pos = 0
        onLine.sortedBy { it.start }.forEach { m ->
            // Skip overlaps and matches that point past this line's actual length.
            if (m.start < pos || m.end > text.length) return@forEach
            append(text.substring(pos, m.start))
            // Equality with current picks the stronger shade; a null current leaves every match at
            // the lighter shade.
            withStyle(SpanStyle(background = if (m == current) bgCurrent else bg)) {
                append(text.substring(m.start, m.end))
            }
            pos = m.end
        }
        // The tail after the last painted match is appended, so the result's text always equals
        // the input line and only the background styling differs.
        append(text.substring(pos))
    }
}

/** A transcript line shown as a (multi-line) editable text field. */
@Composable fun EditableLine(index: Int, text: String, onChange: (String) -> Unit) {
    // Without singleLine the field wraps and grows for long lines, and the index in the test tag
    // gives each line its own tag.
    OutlinedTextField(
        text, onChange,
        Modifier.fillMaxWidth().padding(end = 4.dp).testTag("edit-line-$index"),
        textStyle = MaterialTheme.typography.bodyLarge,
    )
}
