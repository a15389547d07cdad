/*
 * Builds user-facing text: the message after an install, warnings for files an import skipped or
 * could not read, and a hint about when to restart. The import warnings join at most two
 * sentences, each naming files in curly quotes through quoteNames.
 */
package app.ui

import com.lannotro.murmur.updates.InstallResult

/** The message an install leaves behind. */
internal fun installMessage(result: InstallResult): String =
    if (result.ok)
        "Murmur is updated to ${result.version}."
    else
        "Murmur couldn't install ${result.version}${result.reason?.let { " ($it)" } ?: ""}. " +
            "This copy wasn't changed; you can download the update from the website instead."

/** What an import left out or could not read, or null when nothing is worth saying. */
internal fun importWarnings(notAudio: List<String>, unreadable: List<String>): String? {
  val warnings = mutableListOf<String>()
  if (notAudio.isNotEmpty()) {
    warnings +=
        if (notAudio.size == 1) {
          "${quoteNames(notAudio)} is not an audio file, so it was left out."
        } else {
          "${quoteNames(notAudio)} are not audio files, so they were left out."
        }
  }
  if (unreadable.isNotEmpty()) warnings += "Murmur could not read ${quoteNames(unreadable)}."
  // With no warnings the list joins to an empty string, which becomes null.
  return warnings.joinToString(" ").ifEmpty { null }
}

internal fun restartHint(uiState: LibraryState): String? =
    when {
      // Checked in this order, so an active recording takes precedence over transcription progress
      // and summary runs.
      uiState.recording != null -> "Restart when the recording has ended."
      uiState.progress.isNotEmpty() -> "Restart when transcribing has finished."
      uiState.summaryRuns.isNotEmpty() -> "Restart when the summary is written."
      else -> null
    }

private fun quoteNames(names: List<String>): String {
  val quoted = names.map { "\u201c$it\u201d" }
  // Four or more names show only the first two and a count, e.g. five names end with "and 3 more".
  return when (quoted.size) {
    1 -> quoted[0]
    2 -> "${quoted[0]} and ${quoted[1]}"
    3 -> "${quoted[0]}, ${quoted[1]} and ${quoted[2]}"
    else -> "${quoted[0]}, ${quoted[1]} and ${quoted.size - 2} more"
  }
}
