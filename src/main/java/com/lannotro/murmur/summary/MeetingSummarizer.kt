package com.lannotro.murmur.summary

import com.lannotro.murmur.meeting.Meeting
import app.ui.tokenize

/**
 * Writes an extractive summary of a meeting with a model, out of a
 * transcript with speaker labels.
 *
 * - **Chunked, not all at once.** Every line carries an `[L<n>]` handle,
 *   and the transcript is sent in chunks of about [chunkSize] words.
 * - **Extractive, not generative.** The model is asked to list only what the
 *   lines it was given contain. The only free text in the result is the
 *   overview, and of it only the sentences that share a content word with the
 *   transcript are kept.
 * - **Cited, and verified.** Every bullet keeps the `[L..]` handles of the
 *   lines it is built from. An item that cites no line, cites a line that does
 *   not exist, or shares no content word with the lines it cites is dropped.
 */
internal class MeetingSummarizer(
    private val client: SummaryGenerator,
    /** Words per chunk. */
    private val chunkSize: Int = 1_500,
    private val retries: Int = 1,
) {
    /**
     * @param onProgress completion fraction in `[0, 1]`, called before each chunk is
     * processed, after the last one, and once more when the result is assembled.
     *
     * @return the summary, or `null` when the meeting has no transcript or no
     * non-blank utterance.
     */
    suspend fun summarize(
        meeting: Meeting,
        model: String,
        createdAt: Long,
        onProgress: (Float) -> Unit,
    ): AiSummary? {
        val transcript = meeting.transcript ?: return null
        val lines = collectUtteranceGroups(meeting)
        if (lines.isEmpty()) return null

        val chunks = chunkByLines(lines)
        // The merge pass counts as one more step, so with 3 chunks progress reports 0, 0.25 and
        // 0.5 before each chunk, 0.75 after the last, then 1 when the result is assembled.
        val steps = chunks.size + 1
        val perLine = mutableListOf<ParsedItem>()

        for ((index, chunk) in chunks.withIndex()) {
            onProgress(index.toFloat() / steps)
            val prompt = buildString {
                append("Below is part of a meeting transcript. Each line starts with its number, like [L12].\n\n")
                append(
                    "List only what this part actually contains, citing the line numbers it comes from:\n" +
                        "DECISION: <what was agreed> [L..]\n" +
                        "ACTION: <who> - <task> [L..]\n" +
                        "OPEN: <question or problem left unresolved> [L..]\n\n",
                )
                append("Rules: a decision must be something the group agreed, not just suggested. ")
                append("Use the speaker labels as written. If a part has\nnone of a kind, write nothing for it. No other text.\n\n")
                append("Transcript part:\n")
                chunk.joinTo(this, "\n") { it.render() }
            }
            val reply = client.summarize(WRITER_SYSTEM, prompt, maxTokens = 700, retries = retries)
            for (raw in reply.lines()) {
                val item = parseItem(raw) ?: continue
                // Items are checked against every line of the meeting, not only this chunk. A
                // citation to a line in another chunk still passes when its words match.
                if (citationsSupported(item.text, item.citations, lines)) perLine.add(item)
            }
        }
        onProgress(chunks.size.toFloat() / steps)

        // Several chunks can restate the same decision; the merge pass folds
        // them into one bullet that keeps both citations.
        val merged = if (perLine.isEmpty()) {
            null
        } else {
            val prompt = buildString {
                append("These items were extracted from consecutive parts of one meeting. Each cites transcript lines like [L12].\n\n")
                append("Write the meeting notes in Markdown with exactly these sections:\n")
                append("## Summary\n3 to 5 sentences.\n## Decisions\n## Action items\n## Open questions\n\n")
                append("Merge duplicates (keep all their citations), drop items that a later item reverses, ")
                append("keep every remaining item's\ncitations at the end of its bullet, and do not add anything ")
                append("that is not in the items. Write \"None\" for an empty section.\n\n")
                append("Items:\n")
                perLine.joinTo(this, "\n") { it.rawLine }
            }
            parseOverview(
                client.summarize(WRITER_SYSTEM, prompt, maxTokens = 900, retries = retries),
                lines,
            )
        }
        onProgress(1f)

        // When nothing was extracted, merged is null and the fallback is empty. The result is then
        // a summary with no points and a blank overview, not null.
        val result = merged
            ?.takeIf { it.points.isNotEmpty() || it.overview.isNotBlank() }
            // The model formed nothing verifiable; keep what line-by-line
            // checking already approved rather than discarding the whole pass.
            ?: Overview("", perLine.map { it.kind to it.toSummaryPoint(lines) })

        val fingerprint = TranscriptHasher.fingerprint(transcript)
        // When identical bullets appear, only the first one is kept.
        fun kept(kind: ItemKind) = result.points.filter { it.first == kind }.map { it.second }.distinctBy { it.text }
        return AiSummary(
            model = model,
            createdAt = createdAt,
            source = fingerprint,
            overview = result.overview,
            decisions = kept(ItemKind.DECISION),
            actionItems = kept(ItemKind.ACTION),
            openQuestions = kept(ItemKind.OPEN),
        )
    }

    private fun chunkByLines(lines: List<UtteranceGroup>): List<List<UtteranceGroup>> {
        val chunks = mutableListOf<List<UtteranceGroup>>()
        var current = mutableListOf<UtteranceGroup>()
        var words = 0
        for (group in lines) {
            current.add(group)
            words += group.text.split(' ').count(String::isNotBlank)
            // A chunk closes after the group that reaches chunkSize, and groups are never split.
            // With chunkSize 1500, groups of 1000 and 800 words make one chunk of 1800.
            if (words >= chunkSize) {
                chunks.add(current)
                current = mutableListOf()
                words = 0
            }
        }
        if (current.isNotEmpty()) chunks.add(current)
        return chunks
    }

    private fun parseItem(line: String): ParsedItem? {
        // List markers are stripped first because KIND_LINE is anchored at the start of the line.
        val trimmed = line.trim().trimStart('-', '*', ' ')
        val match = KIND_LINE.find(trimmed) ?: return null
        // valueOf cannot fail here because KIND_LINE only matches these three words, and they are
        // upper-cased first.
        val kind = ItemKind.valueOf(match.groupValues[1].uppercase())
        val text = match.groupValues[2].trim()
        // The whole matched line, handles included, is passed to the merge prompt so its citations
        // carry over.
        return ParsedItem(kind, text, parseCitations(text), match.value)
    }

    /** Parses the `## section` layout the writer pass is told to use. */
    private fun parseOverview(text: String, lines: List<UtteranceGroup>): Overview? {
        var section: String? = null
        val overview = StringBuilder()
        val points = mutableListOf<Pair<ItemKind, SummaryPoint>>()
        var sawSection = false

        for (raw in text.lines()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            val heading = HEADING.find(line)
            if (heading != null) {
                // Headings are normalised before matching, so "## Action Items:" becomes "action
                // items" and is matched by its prefix below.
                section = heading.groupValues[1].trim().lowercase().trimEnd(':')
                sawSection = true
                continue
            }
            // Lines that come before the first heading are ignored.
            val current = section ?: continue
            val kind = when {
                current.startsWith("decision") -> ItemKind.DECISION
                current.startsWith("action") -> ItemKind.ACTION
                current.startsWith("open") -> ItemKind.OPEN
                else -> null
            }
            val body = line.removePrefix("-").removePrefix("*").trim().replace(NUMBER_PREFIX, "")
            // The "None" placeholder, with or without a full stop, is skipped.
            if (body.isEmpty() || body.trimEnd('.').equals("none", ignoreCase = true)) continue
            if (kind == null) {
                // Only the Summary section feeds the overview. Any other unrecognised section is
                // ignored.
                if (current.startsWith("summary")) overview.append(if (overview.isEmpty()) "" else " ").append(cleanText(body))
                continue
            }
            val citations = parseCitations(body)
            if (!citationsSupported(body, citations, lines)) continue
            points.add(kind to SummaryPoint(cleanText(body), citedSegmentStarts(citations, lines)))
        }
        // A reply with no recognisable sections is a format failure, not an
        // empty meeting — let the caller fall back to the per-pass result.
        if (!sawSection) return null
        return Overview(filterGroundedText(overview.toString().trim(), lines), points)
    }

    enum class ItemKind { DECISION, ACTION, OPEN }

    private class ParsedItem(val kind: ItemKind, val text: String, val citations: List<Int>, val rawLine: String) {
        fun toSummaryPoint(lines: List<UtteranceGroup>) = SummaryPoint(cleanText(text), citedSegmentStarts(citations, lines))
    }

    private class Overview(val overview: String, val points: List<Pair<ItemKind, SummaryPoint>>)

    /**
     * A transcribed turn with its stable display number and the flat utterance
     * indices it covers. Adjacent utterances with the same speaker label are
     * merged into one group.
     */
    internal class UtteranceGroup(
        private val number: Int,
        private val label: String?,
        val text: String,
        val utterances: List<Int>,
    ) {
        fun render(): String = "[L$number] ${label?.let { "$it: " }.orEmpty()}$text"
    }

    internal companion object {
        private val KIND_LINE = Regex("""^(DECISION|ACTION|OPEN)\s*:\s*(.+)$""", RegexOption.IGNORE_CASE)
        private val CITATION = Regex("""L(\d+)(?:\s*[-–]\s*L?(\d+))?""")

        private val HEADING = Regex("""^#{1,6}\s*(.+)$""")
        private val NUMBER_PREFIX = Regex("""^\d+[.)]\s*""")

        /**
         * The lookbehind splits after the punctuation, so each sentence keeps its own full stop.
         */
        private val SENTENCE_BREAK = Regex("""(?<=[.!?])\s+""")

        fun collectUtteranceGroups(meeting: Meeting): List<UtteranceGroup> {
            val transcript = meeting.transcript ?: return emptyList()
            val groups = mutableListOf<UtteranceGroup>()
            var currentLabel: String? = null
            val currentText = StringBuilder()
            var currentUtterances = mutableListOf<Int>()

            fun flushCurrent() {
                // A group with no utterances or only blank text is dropped without taking a
                // number. Numbers therefore run from 1 with no gaps, and group n always sits at
                // lines[n - 1], which the citation checks rely on.
                if (currentUtterances.isEmpty() || currentText.isBlank()) {
                    currentText.clear()
                    currentUtterances = mutableListOf()
                    return
                }
                groups.add(
                    UtteranceGroup(
                        number = groups.size + 1,
                        label = currentLabel,
                        text = currentText.toString().trim(),
                        utterances = currentUtterances,
                    ),
                )
                currentText.clear()
                currentUtterances = mutableListOf()
            }

            transcript.utterances.forEachIndexed { index, utterance ->
                if (utterance.text.isBlank()) return@forEachIndexed
                val nextLabel = meeting.speakerNameFor(utterance)
                // Two utterances whose labels are both null count as the same speaker and are
                // merged.
                if (currentUtterances.isNotEmpty() && nextLabel != currentLabel) flushCurrent()
                currentLabel = nextLabel
                currentText.append(' ').append(utterance.text.trim())
                currentUtterances.add(index)
            }
            flushCurrent()
            return groups
        }

        /** `[L12, L13-L15]` → `[12, 13, 14, 15]`, bounded so a hallucinated range cannot explode. */
        fun parseCitations(text: String): List<Int> {
            val out = mutableListOf<Int>()
            CITATION.findAll(text).forEach { match ->
                val from = match.groupValues[1].toInt()
                val to = match.groupValues[2].toIntOrNull() ?: from
                // The range is capped at 31 lines, so "L5-L200" yields 5..35. When the end is
                // before the start, as in "L9-L3", the range is empty and that match adds nothing.
                for (line in from..minOf(to, from + 30)) out.add(line)
            }
            return out.distinct()
        }

        /**
         * The verification that keeps a small model honest: a bullet must
         * cite only existing lines and share at least one content word with them.
         */
        fun citationsSupported(text: String, citations: List<Int>, lines: List<UtteranceGroup>): Boolean {
            if (citations.isEmpty()) return false
            if (citations.any { it < 1 || it > lines.size }) return false
            // The [L..] handles are removed first so the citation text itself can never count as a
            // shared word.
            val spoken = keywordsOf(BRACKET.replace(text, " "))
            // Only the cited lines count as support. A bullet whose words appear elsewhere in the
            // meeting but not in the lines it cites is rejected.
            val source = citations.flatMap { keywordsOf(lines[it - 1].text) }.toSet()
            return spoken.any { it in source }
        }

        /**
         * Keeps only the sentences that share at least one content word, other
         * than a filler word, with the transcript. Dropping a sentence can only
         * ever shorten the overview — it never adds a fact of its own.
         */
        fun filterGroundedText(text: String, lines: List<UtteranceGroup>): String {
            if (text.isBlank()) return ""
            val source = lines.flatMap { keywordsOf(it.text) }.toSet()
            return text.split(SENTENCE_BREAK)
                .map(String::trim)
                .filter { sentence ->
                    sentence.isNotEmpty() && keywordsOf(sentence).any { it !in FILLER_WORDS && it in source }
                }
                .joinToString(" ")
        }

        /** The first utterance index of every cited line, without duplicates and in order. */
        private fun citedSegmentStarts(citations: List<Int>, lines: List<UtteranceGroup>): List<Int> =
            citations.filter { it in 1..lines.size }.flatMap { lines[it - 1].utterances.take(1) }.distinct().sorted()

        private fun keywordsOf(text: String): Set<String> =
            tokenize(text).filter { it.length > 2 && it !in STOP_WORDS }.toSet()

        fun cleanText(text: String): String = text
            .replace(BRACKET, "")
            .replace(Regex("""\s+"""), " ")
            .replace(" .", ".").replace(" ,", ",")
            .trim()

        /**
         * Words that carry no claim of their own. What is left in a sentence once
         * these are removed is what has to come from the transcript.
         */
        private val STOP_WORDS = (
            "the a an and or to of in on for with is are was were be been it this that we they you he she " +
                "will would should could can not no yes do does did have has had our their there here but " +
                "as at by from about into like just very also all any some more most one two speaker"
            ).split(' ').toSet()

        private val FILLER_WORDS = (
            "summary summaries transcript transcripts item items information provided notes note meeting " +
                "meetings discussed discussion discuss mentioned specific details detail available given"
            ).split(' ').toSet()

        private val BRACKET = Regex("""\[[^\]]*]""")

        private const val WRITER_SYSTEM =
            "You write meeting notes from a transcript made by speech recognition, so some words are wrong. " +
                "Use only what the transcript says: never add names, numbers, dates or decisions it does not contain. " +
                "Keep the speaker labels as written (You, Others, Speaker 2, or a name). " +
                "Write in the transcript's language."
    }
}
