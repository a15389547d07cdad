package app.ui

internal class EmptyListOnError {
    suspend fun emitEmptyOnError(
        downstream: kotlinx.coroutines.flow.FlowCollector<List<MicUser>>,
        e: Throwable,
    ) {
        // The error is dropped, and downstream receives one empty list instead.
        downstream.emit(emptyList())
    }
}
