package app.ui

/*
 * Tiny, dependency-free text helpers shared by the notes extractors.
 */

/**
 * Split [text] into sentences using simple punctuation rules.
 *
 * Sentence punctuation (., !, ?, 。, ！, ？) only ends a sentence when whitespace or the end of the
 * text follows, so decimals like `3.14` stay intact.
 */
fun splitSentences(text: String): List<String> = buildList {
    val current = StringBuilder()
    var i = 0
    val chars = text.trim()
    while (i < chars.length) {
        val c = chars[i]
        current.append(c)
        val isEndOfSentence = c in ".!?。！？"
        if (isEndOfSentence) {
            // Punctuation followed directly by a non-space character does not split. For example,
            // "Wait... what?" gives "Wait..." and "what?".
            val nextIsWhitespace = i + 1 == chars.length || chars[i + 1].isWhitespace()
            if (nextIsWhitespace) {
                val sentence = current.toString().trim()
                if (sentence.isNotEmpty()) add(sentence)
                current.clear()
                // This stops on the last whitespace character, and the i++ below then moves past
                // it.
                while (i + 1 < chars.length && chars[i + 1].isWhitespace()) i++
            }
        }
        i++
    }
    val tail = current.toString().trim()
    if (tail.isNotEmpty()) add(tail)
}

/**
 * Split [text] into lowercase word tokens. A token is a contiguous run of letters or digits;
 * apostrophes are kept (so `can't` stays one token) but stripped from token edges, and empty
 * tokens are dropped.
 */
fun tokenize(text: String): List<String> = buildList {
    val current = StringBuilder()
    for (c in text.lowercase()) {
        // Digits are word characters, so "3.14" tokenizes as "3" and "14".
        if (c.isLetterOrDigit() || c == '\'') {
            current.append(c)
        } else if (current.isNotEmpty()) {
            // A run made only of apostrophes trims to an empty string, which the final filter
            // removes.
            add(current.toString().trim('\''))
            current.clear()
        }
    }
    if (current.isNotEmpty()) add(current.toString().trim('\''))
}.filter { it.isNotEmpty() }
