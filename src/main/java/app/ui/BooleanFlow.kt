/*
 * Adapts a LibraryState flow into a Boolean flow; each collection wraps the downstream collector
 * in NonNullStateCollector.
 */
package app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BooleanFlow(private val upstream: Flow<LibraryState>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) =
        upstream.collect(NonNullStateCollector(collector))
}
