package com.lannotro.murmur.summary

import com.lannotro.murmur.meeting.MeetingTranscript
import kotlinx.serialization.Serializable

/**
 * LLM-produced summary of a single meeting.
 *
 * Every [SummaryPoint] may cite the transcript lines it came from. [source] is a fingerprint of the
 * transcript this summary was generated from ([TranscriptHasher]), used by [matchesTranscript].
 */
@Serializable
data class AiSummary(
  val model: String,
  val createdAt: Long,
  val source: String,
  val overview: String,
  val decisions: List<SummaryPoint> = emptyList(),
  val actionItems: List<SummaryPoint> = emptyList(),
  val openQuestions: List<SummaryPoint> = emptyList(),
) {
  /**
   * True when this summary was generated from exactly this [transcript]. A null [transcript] never
   * matches.
   */
  fun matchesTranscript(transcript: MeetingTranscript?): Boolean =
    transcript != null && TranscriptHasher.fingerprint(transcript) == source

  /**
   * Whitespace-only overview counts as blank, so a summary with no points and only whitespace is
   * empty.
   */
  val isEmpty: Boolean
    get() = overview.isBlank() &&
      decisions.isEmpty() &&
      actionItems.isEmpty() &&
      openQuestions.isEmpty()

  companion object
}
