/*
 * Converts each ModelsState with the view model's downloadStateOf and forwards the result
 * downstream.
 */
package app.ui

import kotlinx.coroutines.flow.FlowCollector

class MappingCollector(
    private val downstream: FlowCollector<DownloadState>,
    private val viewModel: MeetingViewModel,
) : FlowCollector<ModelsState> {
    override suspend fun emit(value: ModelsState) {
        downstream.emit(viewModel.downloadStateOf(value))
    }
}
