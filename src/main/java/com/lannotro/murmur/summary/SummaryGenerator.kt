package com.lannotro.murmur.summary

import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * The on-device LLM boundary: turn a transcript into the summary text the model emits.
 */
interface SummaryGenerator {
  /**
   * Suspends, so it must be called from a coroutine. [seed] makes a reply repeatable.
   */
  suspend fun summarize(
    systemPrompt: String,
    userPrompt: String,
    maxTokens: Int,
    seed: Int,
  ): String
}

/**
 * Asks again with the next seed, up to [retries] more times, while the server fails to answer
 * ([IOException]); the last failure is thrown. A blank reply is an answer: a chunk with nothing to
 * list is told to write nothing, and a merge reply with no sections falls back to the chunk items.
 */
internal suspend fun SummaryGenerator.summarize(
  systemPrompt: String,
  userPrompt: String,
  maxTokens: Int,
  retries: Int,
): String {
  for (seed in 0 until retries) {
    try {
      return summarize(systemPrompt, userPrompt, maxTokens, seed = seed)
    } catch (e: IOException) {
      // A cancelled run stops here instead of asking again.
      currentCoroutineContext().ensureActive()
    }
  }
  return summarize(systemPrompt, userPrompt, maxTokens, seed = retries)
}
