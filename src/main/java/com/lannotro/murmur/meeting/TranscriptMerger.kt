package com.lannotro.murmur.meeting

import app.ui.TranscribeOutput

/**
 * Produces one time-ordered [MeetingTranscript] from the two tracks.
 *
 * A mic ("You") line is dropped when it duplicates a system ("Others") line it overlaps in time
 * (heard-again mic bleed). See [isDuplicate].
 */
object TranscriptMerger {

    /** Slack, in ms, added around each system line when checking a mic line for overlap. */
    private const val BLEED_SLACK_MS = 800L

    fun merge(youTrack: TranscribeOutput?, othersTrack: TranscribeOutput?): MeetingTranscript {
        val others = (othersTrack?.lines ?: emptyList()).map { line ->
            Utterance(line.startMs, line.endMs, line.text, Speaker.OTHERS)
        }
        val you = (youTrack?.lines ?: emptyList()).map {
            Utterance(it.startMs, it.endMs, it.text, Speaker.YOU)
        }
        val merged = (you.filterNot { isDuplicate(it, others) } + others)
            .sortedWith(compareBy<Utterance>({ it.startMs }, { it.speaker }))
        return MeetingTranscript(
            utterances = merged,
            language = othersTrack?.language ?: youTrack?.language,
            durationMs = maxOf(youTrack?.durationMs ?: 0L, othersTrack?.durationMs ?: 0L),
        )
    }

    /**
     * True when [line] overlaps the lines of [others] (widened by [BLEED_SLACK_MS]) for at least
     * half its duration and at least 60 % of its tokens appear in those overlapping lines. A line
     * without tokens counts as a duplicate once the time overlap holds.
     */
    fun isDuplicate(line: Utterance, others: List<Utterance>): Boolean {
        // Flooring at 1 ms keeps the threshold positive. A zero-length line gets zero overlap, so
        // it is never a duplicate.
        val duration = (line.endMs - line.startMs).coerceAtLeast(1L)
        val nearby = others.filter {
            it.startMs - BLEED_SLACK_MS < line.endMs && line.startMs < it.endMs + BLEED_SLACK_MS
        }
        if (nearby.isEmpty()) return false
        // Example: mic 1000–3000 and others 2500–5000 (widened to 1700–5800) give an overlap of
        // 1300 against a 1000 threshold. Overlaps add up per nearby line.
        val overlap = nearby.sumOf {
            (minOf(line.endMs, it.endMs + BLEED_SLACK_MS) - maxOf(line.startMs, it.startMs - BLEED_SLACK_MS))
                .coerceAtLeast(0L)
        }
        if (overlap < duration * 0.5) return false
        val tokens = tokenize(line.text)
        if (tokens.isEmpty()) return true
        val heard = nearby.flatMapTo(HashSet()) { tokenize(it.text) }
        // A token counts if any nearby line has it, and repeats count each time. With 5 tokens, 3
        // must be heard.
        return tokens.count { it in heard } >= tokens.size * 0.6
    }

    /**
     * Tokens for content-overlap matching: lowercase, split on every character that is neither a
     * letter, a digit nor an apostrophe, with apostrophes trimmed from the ends of each token.
     * Unicode-aware, so non-English tokens survive.
     */
    fun tokenize(s: String): List<String> = s.lowercase()
        .splitWords { !it.isLetterOrDigit() && it != '\'' }
        .map { it.trim('\'') }
        .filter { it.isNotEmpty() }

    private fun String.splitWords(isBreak: (Char) -> Boolean): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        for (c in this) {
            if (isBreak(c)) {
                if (cur.isNotEmpty()) out += cur.toString()
                cur.clear()
            } else {
                cur.append(c)
            }
        }
        // Flushes the last word, since the text may not end on a break.
        if (cur.isNotEmpty()) out += cur.toString()
        return out
    }
}
