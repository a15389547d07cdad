package app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Collects progress values into the shared map, under [key]. */
internal class ProgressCollector(
    private val viewModel: MeetingViewModel,
    private val key: String,
) : FlowCollector<Float> {
  override suspend fun emit(value: Float) {
    // Each emit replaces only this key's entry, so other downloads' progress stays in the map.
    viewModel.mutableModels.update { it.copy(downloading = it.downloading + (key to value)) }
  }
}
