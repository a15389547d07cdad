package com.lannotro.murmur.summary

/**
 * The on-device LLM boundary: turn a transcript into the summary text the model emits.
 */
interface SummaryGenerator {
  /**
   * Suspends, so it must be called from a coroutine; callers must handle a null result.
   */
  suspend fun summarize(
    transcript: String,
    prompt: String,
    contextSize: Int,
    maxTokens: Int,
  ): String?
}
