package app.ui

import androidx.compose.runtime.MutableState

private suspend fun scrollNextItem(
                        listState: androidx.compose.foundation.lazy.LazyListState,
                        idx: Int,
                        highlight: MutableState<Int?>
                    ) {
                        // Scrolls to the row after idx; for example, idx 4 scrolls to item 5.
                        listState.scrollToItem(idx + 1)
                        // Keeps the highlight for 1.8 seconds, and cancellation here skips the
                        // clear.
                        kotlinx.coroutines.delay(1800)
                        setCountState(highlight, null)
                    }
