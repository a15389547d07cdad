/*
 * Represents where a model download stands: a model is needed, it is in progress, it failed with a
 * message, or it is ready.
 */
package app.ui

sealed interface DownloadState {
  data class NeedsModel(val model: ModelOption) : DownloadState

  data class Downloading(val model: ModelOption, val progress: Float) : DownloadState

  data object Ready : DownloadState

  data class DownloadFailed(val model: ModelOption, val message: String) : DownloadState
}
