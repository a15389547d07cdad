/*
 * Forwards true when a LibraryState has a recording, and false when it is null.
 */
package app.ui

import kotlinx.coroutines.flow.FlowCollector

class NonNullStateCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<LibraryState> {
    override suspend fun emit(value: LibraryState) {
        downstream.emit(value.recording != null)
    }
}
