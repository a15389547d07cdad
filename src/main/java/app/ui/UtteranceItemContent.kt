package app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lannotro.murmur.meeting.Utterance

// Lazy list item content that shows the utterance at the given index.
fun UtteranceItemContent(
    items: List<Utterance>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    UtteranceRowContent(items)(this, index)
}
