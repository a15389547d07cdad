package com.lannotro.murmur.meeting

/**
 * Removes filler noise from a meeting transcript's text: hesitations ("uh",
 * "mm") and the discourse marker "you know".
 *
 * Conservative: when a word is not clearly a filler, it stays.
 */
internal object TranscriptCleaner {

    /**
     * Hesitations come as runs of repeated letters, so the filler test is a
     * pattern rather than a word list: "hummm" is a filler, "human" is not.
     */
    private val FILLER_WORD = Regex("^(u+h+m*|u+m+|h+m+|m+|e+r+m*|e+h+m+|m+h+m+)$")

    /** "you know" set off by commas on each side. */
    private val YOU_KNOW_MID = Regex(""",\s*you know\s*,""", RegexOption.IGNORE_CASE)

    /** "you know," at the start of the text. */
    private val YOU_KNOW_PREFIX = Regex("""^you know,\s*""", RegexOption.IGNORE_CASE)

    /**
     * This matches the whole closing run, so "um..." yields "...".
     */
    private val TRAILING_PUNCTUATION = Regex("""[.!?…]+$""")

    /**
     * A word written entirely in capitals (an acronym such as "AI", "OK") is
     * never treated as a filler, whatever its letters are.
     */
    fun isFiller(word: String): Boolean {
        // Non-letters are trimmed at both ends, so "um," is tested as "um".
        val core = word.trim { !it.isLetter() }
        // The length check lets a lone "M" still match as a filler, while "UM" is kept.
        if (core.length >= 2 && core.all { it.isUpperCase() }) return false
        return FILLER_WORD.matches(core.lowercase())
    }

    /**
     * Strips fillers from a single utterance. A filler's sentence-ending
     * punctuation moves onto the previous word unless that word already ends a
     * sentence, and a filler's comma removes a trailing comma of the previous
     * word: "well, um, ok" reads as "well ok".
     */
    fun clean(text: String): String {
        val trimmed = text.trim()
        // A space replaces both commas so the neighbours stay apart: "this, you know, works"
        // becomes "this works".
        val noMid = YOU_KNOW_MID.replace(trimmed, " ")
        val noPrefix = YOU_KNOW_PREFIX.replace(noMid, "")
        val words = mutableListOf<String>()
        for (token in noPrefix.split(Regex("\\s+"))) {
            if (token.isEmpty()) continue
            if (!isFiller(token)) {
                words += token
                continue
            }
            val previous = words.lastOrNull() ?: continue // leading filler has nothing to carry its punctuation
            val punctuation = TRAILING_PUNCTUATION.find(token)?.value
            words[words.lastIndex] = when {
                // "well, um." becomes "well.", since the comma gives way to the carried
                // punctuation.
                punctuation != null -> previous.trimEnd(',', ';') +
                    if (previous.last() in ".!?…") "" else punctuation
                token.endsWith(',') && previous.endsWith(',') -> previous.dropLast(1)
                else -> previous
            }
        }
        // Punctuation is pulled back onto the preceding word, and a comma left at the front by
        // removals is dropped.
        var result = words.joinToString(" ")
            .replace(Regex("""\s+([,.!?;:…])"""), "$1")
            .trim()
            .trimStart(',', ';', ' ')
        // Punctuation-only output becomes "", which cleanMeeting drops.
        if (result.none { it.isLetterOrDigit() }) return ""
        // The capital is restored after a leading filler goes: "Um, so what" becomes "So what".
        if (trimmed.firstOrNull()?.isUpperCase() == true && result.first().isLowerCase()) {
            result = result.replaceFirstChar { it.uppercase() }
        }
        return result
    }

    /**
     * Cleans every utterance and drops the ones where a filler was all that was
     * said. Everything else about the meeting is left as it was.
     */
    fun cleanMeeting(meeting: Meeting): Meeting {
        // A meeting without a transcript is returned unchanged.
        val transcript = meeting.transcript ?: return meeting
        val utterances = transcript.utterances.mapNotNull { utterance ->
            val text = clean(utterance.text)
            if (text.isEmpty()) null else utterance.copy(text = text)
        }
        return meeting.copy(transcript = transcript.copy(utterances = utterances))
    }
}
