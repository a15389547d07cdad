/*
 * A cold Flow that, on every collect, runs the source and maps each ModelsState to a DownloadState
 * through MappingCollector.
 */
package app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappingFlow(
    private val source: Flow<ModelsState>,
    private val viewModel: MeetingViewModel,
) : Flow<DownloadState> {
    override suspend fun collect(collector: FlowCollector<DownloadState>) {
        source.collect(MappingCollector(collector, viewModel))
    }
}
