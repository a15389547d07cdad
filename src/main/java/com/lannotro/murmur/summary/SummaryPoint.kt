package com.lannotro.murmur.summary

import kotlinx.serialization.Serializable

/**
 * lines has no default, so decoding fails when it is missing.
 */
@Serializable
data class SummaryPoint(
  val text: String,
  /** Transcript line numbers this point was drawn from. */
  val lines: List<Int>,
) {
  companion object
}
