package com.lannotro.murmur.summary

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
 * Asks again with the next seed, up to [retries] more times, while the reply is blank.
 */
internal suspend fun SummaryGenerator.summarize(
  systemPrompt: String,
  userPrompt: String,
  maxTokens: Int,
  retries: Int,
): String {
  var reply = summarize(systemPrompt, userPrompt, maxTokens, seed = 0)
  for (seed in 1..retries) {
    if (reply.isNotBlank()) break
    reply = summarize(systemPrompt, userPrompt, maxTokens, seed = seed)
  }
  return reply
}
