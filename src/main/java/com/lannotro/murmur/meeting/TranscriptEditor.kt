package com.lannotro.murmur.meeting

/**
 * Pure-Kotlin editing for a [MeetingTranscript]: whole-line repair plus find & replace.
 */
object TranscriptEditor {

    /**
     * Replaces one line's text, collapsing whitespace. Flags it [Utterance.edited]; an empty
     * replacement drops the line.
     */
    fun editUtterance(transcript: MeetingTranscript, index: Int, text: String): MeetingTranscript {
        val target = transcript.utterances.getOrNull(index) ?: return transcript
        // Runs of newlines and tabs collapse too. A change in whitespace alone returns the same
        // instance and leaves edited unset.
        val clean = text.replace("\\s+".toRegex(), " ").trim()
        if (clean == target.text) return transcript

        val edited = if (clean.isEmpty()) {
            // Dropping the line shifts every later index, so TextMatch values found earlier may
            // then point at the wrong line.
            transcript.utterances.filterIndexed { i, _ -> i != index }
        } else {
            transcript.utterances.mapIndexed { i, u ->
                if (i == index) u.copy(text = clean, edited = true) else u
            }
        }
        return transcript.copy(utterances = edited)
    }

    /** Finds every occurrence of [query], line by line, top to bottom; [matchCase] false ignores case. */
    fun findMatches(
        transcript: MeetingTranscript,
        query: String,
        matchCase: Boolean,
    ): List<TextMatch> {
        // An empty query would match at the same offset forever.
        if (query.isEmpty()) return emptyList()
        val matches = mutableListOf<TextMatch>()
        transcript.utterances.forEachIndexed { lineIndex, utterance ->
            var from = 0
            while (true) {
                val hit = utterance.text.indexOf(query, from, !matchCase)
                if (hit < 0) break
                matches += TextMatch(lineIndex, hit, hit + query.length)
                // Matches don't overlap: "aa" in "aaaa" yields starts 0 and 2.
                from = hit + query.length
            }
        }
        return matches
    }

    /** Replaces a single [match] with [replacement]; a stale match leaves the transcript untouched. */
    fun replaceMatch(
        transcript: MeetingTranscript,
        match: TextMatch,
        replacement: String,
    ): MeetingTranscript {
        val utterance = transcript.utterances.getOrNull(match.line) ?: return transcript
        if (match.end > utterance.text.length) return transcript
        val replaced = utterance.text.substring(0, match.start) +
            replacement +
            utterance.text.substring(match.end)
        // The spliced text is cleaned again, so an empty result removes the line.
        return editUtterance(transcript, match.line, replaced)
    }

    /** Replaces every occurrence of [query]; returns the edited transcript and the replacement count. */
    fun replaceAll(
        transcript: MeetingTranscript,
        query: String,
        replacement: String,
        matchCase: Boolean,
    ): Pair<MeetingTranscript, Int> {
        val matches = findMatches(transcript, query, matchCase)
        if (matches.isEmpty()) return transcript to 0

        var edited = transcript
        // Group by line and splice bottom-to-top so earlier offsets stay valid as later ones
        // change only the text to their right.
        val byLine = mutableMapOf<Int, MutableList<TextMatch>>()
        for (match in matches) byLine.getOrPut(match.line) { mutableListOf() } += match
        // Descending line order also matters because an empty result drops a line, which would
        // shift the indices of lines below it.
        for ((lineIndex, lineMatches) in byLine.entries.sortedByDescending { it.key }) {
            var lineText = edited.utterances[lineIndex].text
            for (match in lineMatches.sortedByDescending { it.start }) {
                lineText = lineText.substring(0, match.start) +
                    replacement +
                    lineText.substring(match.end)
            }
            edited = editUtterance(edited, lineIndex, lineText)
        }
        // This is the number of matches found, even where the replacement leaves a line's text
        // unchanged.
        return edited to matches.size
    }
}
