package app.ui

import com.lannotro.murmur.meeting.Speaker
import kotlin.math.ln
import kotlin.math.min

/**
 * Extracts the key points of a meeting: the handful of sentences that best summarise what the
 * conversation was about.
 *
 * This is a small, dependency-free, fully offline **extractive** summariser:
 *
 * 1. Each sentence is reduced to its set of content words (stop words and one-letter tokens are
 *    dropped).
 * 2. The sentences are placed in a graph whose edges are the overlap between those word sets, and
 *    a TextRank-style power iteration picks up the sentences that are *central* — the ones the
 *    whole meeting keeps coming back to.
 *
 * The top-ranked sentences are returned in their original chronological order so the bullets read
 * like the meeting.
 */
object KeyPointExtractor {

    /**
     * Pick up to [maxCount] key points from the meeting's [lines], in chronological order.
     *
     * Sentences whose tokens match anything in [excluded] (e.g. the texts already surfaced as
     * action items) are dropped first, so a point isn't shown twice in the same notes view.
     *
     * Behaviour by input size:
     * - no usable lines → empty list.
     * - very few sentences → returns all of them, in order.
     * - otherwise → summarises down to at most [maxCount] bullets.
     */
    fun extractKeyPoints(
        lines: List<NoteLine>,
        maxCount: Int = 6,
        excluded: Collection<String> = emptyList(),
    ): List<NoteLine> {
        // Excluded texts get the same key as sentences: lowercase tokens joined by single spaces.
        // Case and punctuation are therefore ignored, but a sentence is dropped only when its
        // whole token sequence equals an excluded text.
        val excludedKeys = excluded.mapTo(HashSet()) { tokenize(it).joinToString(" ") }

        val sentences = buildList {
            var order = 0
            for (line in lines) {
                for (part in splitSentences(line.text)) {
                    // Stop words count towards the four-token minimum, so a sentence like "Yeah,
                    // sounds good." is dropped before any threshold is applied.
                    if (tokenize(part).size < MIN_TOKENS_PER_SENTENCE) continue
                    if (tokenize(part).joinToString(" ") in excludedKeys) continue
                    // The order counter runs across all lines and counts only the sentences that
                    // were kept. Every sentence split from one line shares that line's startMs.
                    add(Sentence(part, line.startMs, line.speaker, line.voice, order++))
                }
            }
        }
        if (sentences.isEmpty()) return emptyList()

        // A tiny transcript has little to be selective about — give back every real sentence.
        if (sentences.size <= SUMMARY_THRESHOLD) {
            return sentences.map { NoteLine(it.text, it.startMs, it.speaker, it.voice) }
        }

        // With 7 sentences the budget is 3, or maxCount when that is lower. With 20 sentences and
        // maxCount 6 the budget is 6. maxCount must not be negative, because take rejects a
        // negative count.
        val budget = min(if (sentences.size <= SHORT_MEETING_THRESHOLD) min(SHORT_MEETING_COUNT, maxCount) else maxCount, sentences.size)

        // ---- 1. per-sentence content words (non-stop tokens) ------------------------------------
        val contentWords = sentences.map { sentence ->
            tokenize(sentence.text)
                .asSequence()
                .filter { it.length > 1 && it !in STOP_WORDS }
                .toSet()
        }

        // ---- 2. graph centrality (TextRank) ----------------------------------------------------
        val centrality = computeRanks(contentWords)

        // ---- 3. pick top-N by centrality, restore chronological order --------------------------
        val chosen = contentWords.indices
            .sortedWith(compareByDescending<Int> { centrality[it] })
            .take(budget)
            .sortedWith(compareBy<Int> { sentences[it].order })
        return chosen.map { NoteLine(sentences[it].text, sentences[it].startMs, sentences[it].speaker, sentences[it].voice) }
    }

    /** TextRank power iteration. Pairs of sentences with more shared important words pull harder on each other. */
    private fun computeRanks(sets: List<Set<String>>): DoubleArray {
        val n = sets.size
        val w = Array(n) { DoubleArray(n) }
        val out = DoubleArray(n)
        for (i in 0 until n) {
            for (j in i + 1 until n) {
                val weight = overlapScore(sets[i], sets[j])
                w[i][j] = weight
                w[j][i] = weight
            }
            // The row sum is complete here: cells with j < i were filled while handling earlier
            // rows.
            out[i] = w[i].sum()
        }
        val d = 0.85
        var rank = DoubleArray(n) { 1.0 / n }
        // The loop runs a fixed 30 iterations and never checks for convergence.
        repeat(30) {
            val next = DoubleArray(n) { (1.0 - d) / n }
            for (i in 0 until n) {
                // A sentence that shares no words with any other passes its rank to nobody. That
                // rank is lost, so the ranks need not sum to 1, and such a sentence keeps only (1
                // - d) / n.
                if (out[i] == 0.0) continue
                val share = d * rank[i] / out[i]
                for (j in 0 until n) {
                    if (w[i][j] == 0.0) continue
                    next[j] += share * w[i][j]
                }
            }
            rank = next
        }
        return rank
    }

    /** Shared important words, scaled down when the two sentences are both very dense (so we don't over-reward long lines). */
    private fun overlapScore(first: Set<String>, second: Set<String>): Double {
        if (first.isEmpty() || second.isEmpty()) return 0.0
        val shared = first.count { it in second }
        if (shared == 0) return 0.0
        // For two 3-word sets sharing 2 words, the score is 2 / (ln 4 + ln 4) ≈ 0.72.
        val lengthPenalty = ln(first.size + 1.0) + ln(second.size + 1.0)
        return if (lengthPenalty == 0.0) 0.0 else shared / lengthPenalty
    }

    // ---- scoring tuning ------------------------------------------------------------------------
    private const val MIN_TOKENS_PER_SENTENCE = 4
    /**
     * With at most this many sentences, ranking is skipped and every sentence is returned.
     */
    private const val SUMMARY_THRESHOLD = 3
    private const val SHORT_MEETING_THRESHOLD = 8
    private const val SHORT_MEETING_COUNT = 3

    private data class Sentence(
        val text: String,
        val startMs: Long,
        val speaker: Speaker?,
        val voice: Int?,
        val order: Int,
    )

    /** High-frequency function words carry no signal of *what* a meeting is about — ignore them. */
    private val STOP_WORDS: Set<String> = setOf(
        "the", "a", "an", "and", "or", "but", "if", "then", "so", "of", "to", "in", "on",
        "for", "with", "at", "by", "from", "up", "down", "is", "are", "was", "were", "be",
        "been", "being", "it", "its", "this", "that", "these", "those", "i", "you", "he",
        "she", "we", "they", "me", "him", "her", "us", "them", "my", "your", "our", "their",
        "as", "just", "like", "okay", "ok", "yeah", "um", "uh", "do", "does", "did", "have",
        "has", "had", "not", "no", "yes", "can", "will", "would", "should", "could", "there",
        "here", "what", "when", "which", "who", "how", "about", "into", "over", "than",
        "too", "very", "really", "gonna", "wanna",
    )
}
