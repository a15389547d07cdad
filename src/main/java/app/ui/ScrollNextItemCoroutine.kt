/*
 * Scrolls to the item after idx, waits 1800 ms, then passes the highlight state and null to
 * setCountState.
 */
package app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun scrollNextItem(
    listState: LazyListState,
    idx: Int,
    highlight: MutableState<Int?>
) {
    // Targets the following item, so idx 4 scrolls to item 5.
    listState.scrollToItem(idx + 1)
    delay(1800)
    setCountState(highlight, null)
}
