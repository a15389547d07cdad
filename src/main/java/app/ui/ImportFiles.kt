/*
 * Runs a batch import through the view model. Each file goes to recorder.importFile, successes are
 * queued for transcription, and failures are reported together with the non-audio names in one
 * message.
 */
package app.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Imports the picked files one by one, selects the first meeting that comes in and queues each
 * one's transcription.
 *
 * What did not come in is named in a message rather than dropped without a word.
 */
internal suspend fun importFiles(
    viewModel: MeetingViewModel,
    files: List<PickedFile>,
    copyFile: Boolean,
    notAudio: List<String>,
) {
  // Names of files whose import threw or returned null, in pick order.
  val unreadable = mutableListOf<String>()
  var first = true
  for (file in files) {
    val imported =
        try {
          // A null result is turned into an exception so it is listed like any other failure.
          viewModel.recorder.importFile(file, copyFile = copyFile) ?: error("${file.name} was not imported")
        } catch (e: CancellationException) {
          // Cancellation stops the whole import instead of listing the file as unreadable.
          throw e
        } catch (e: Exception) {
          unreadable += file.name
          // A failed file is neither selected nor transcribed; the loop moves on to the next.
          continue
        }
    // Files that failed before it don't count. Only the first file that imports clears the search
    // and closes settings.
    if (first) {
      viewModel.uiState.update { it.copy(query = "", selected = imported, settingsOpen = false) }
      first = false
    }
    // Every imported file is queued, not only the first.
    viewModel.transcribe(imported.id)
  }
  // The message is set once after the loop, and only when importWarnings returns one.
  importWarnings(notAudio, unreadable)?.let { warning ->
    viewModel.uiState.update { it.copy(message = warning) }
  }
}
