package app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Themed vertical scrollbar: a slim pill drawn in a translucent
 * [onSurfaceVariant] tone that becomes more opaque on hover.
 */
@Composable
fun VerticalScrollbar(
    state: LazyListState,
    modifier: Modifier = Modifier,
) = VerticalScrollbar(
    adapter = rememberScrollbarAdapter(state),
    modifier = modifier,
    style = murmurScrollbar(),
)

/** Overload for a [ScrollState]-backed scrollable, using the same [ScrollbarStyle]. */
@Composable
fun VerticalScrollbar(
    state: ScrollState,
    modifier: Modifier = Modifier,
) = VerticalScrollbar(
    adapter = rememberScrollbarAdapter(state),
    modifier = modifier,
    style = murmurScrollbar(),
)

/**
 * Composable because it reads MaterialTheme.colorScheme, so both overloads take their tones from
 * whichever theme is current.
 */
@Composable
private fun murmurScrollbar(): ScrollbarStyle {
    // Rest and hover tones are alpha variants of onSurfaceVariant.
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    // Minimal height keeps the thumb large enough to grab on long content, and the colour fades
    // between the two alphas over 200 ms on hover.
    return ScrollbarStyle(
        minimalHeight = 32.dp,
        thickness = 6.dp,
        shape = VnShapes.pill,
        hoverDurationMillis = 200,
        unhoverColor = onSurfaceVariant.copy(alpha = 0.25f),
        hoverColor = onSurfaceVariant.copy(alpha = 0.55f),
    )
}
