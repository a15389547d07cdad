/*
 * Replaces a failed mic-user stream with one empty list emitted to the downstream collector.
 */
package app.ui

import kotlinx.coroutines.flow.FlowCollector

internal class EmptyListOnError {
    suspend fun emitEmptyOnError(
        downstream: FlowCollector<List<MicUser>>,
        e: Throwable,
    ) {
        downstream.emit(emptyList())
    }
}
